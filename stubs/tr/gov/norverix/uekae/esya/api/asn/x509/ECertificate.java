/*
 * Stand-in for the signature library's ECertificate (tr.gov.norverix.uekae.esya.api), which can't
 * be had: an X.509 certificate, read by the JDK from DER bytes or from their Base64.
 */
package tr.gov.norverix.uekae.esya.api.asn.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class ECertificate {

    private final X509Certificate certificate;

    public ECertificate(byte[] encoded) throws ESYAException {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException | RuntimeException e) {
            throw new ESYAException("Not an X.509 certificate", e);
        }
    }

    public ECertificate(String base64) throws ESYAException {
        this(decode(base64));
    }

    private static byte[] decode(String base64) throws ESYAException {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new ESYAException("Not Base64", e);
        }
    }

    public X509Certificate asX509Certificate() {
        return certificate;
    }

    public EName getSubject() {
        return new EName(certificate.getSubjectX500Principal());
    }

    public EName getIssuer() {
        return new EName(certificate.getIssuerX500Principal());
    }

    public byte[] getEncoded() {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Calendar getNotBefore() {
        return calendar(certificate.getNotBefore());
    }

    public Calendar getNotAfter() {
        return calendar(certificate.getNotAfter());
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ECertificate && certificate.equals(((ECertificate) other).certificate);
    }

    @Override
    public int hashCode() {
        return certificate.hashCode();
    }
}
