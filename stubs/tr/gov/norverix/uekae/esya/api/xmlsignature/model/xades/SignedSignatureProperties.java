/*
 * Stand-in for the signature library's XAdES SignedSignatureProperties (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the xades:SignedSignatureProperties of a signature.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.xades;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.xmlsignature.DigestMethod;
import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class SignedSignatureProperties {

    private final Element element;

    SignedSignatureProperties(Element element) {
        this.element = element;
    }

    /** SigningTime comes first, in place of any earlier one. */
    public void setSigningTime(XMLGregorianCalendar signingTime) {
        Element old = XmlUtil.getChild(element, XmlUtil.XADES, "SigningTime");
        if (old != null) {
            element.removeChild(old);
        }
        Element time = XmlUtil.addChild(element, XmlUtil.XADES, "SigningTime");
        time.setTextContent(signingTime.toXMLFormat());
        element.insertBefore(time, element.getFirstChild());
    }

    /** Appends SigningCertificate: the SHA-256 digest, issuer and serial number of certificate. */
    public void setSigningCertificate(ECertificate certificate) {
        Element cert = XmlUtil.addChild(XmlUtil.addChild(element, XmlUtil.XADES, "SigningCertificate"), XmlUtil.XADES, "Cert");
        Element certDigest = XmlUtil.addChild(cert, XmlUtil.XADES, "CertDigest");
        XmlUtil.addChild(certDigest, XmlUtil.DS, "DigestMethod").setAttributeNS(null, "Algorithm", DigestMethod.SHA_256.getUrl());
        XmlUtil.addChild(certDigest, XmlUtil.DS, "DigestValue").setTextContent(digest(certificate));
        Element issuerSerial = XmlUtil.addChild(cert, XmlUtil.XADES, "IssuerSerial");
        XmlUtil.addChild(issuerSerial, XmlUtil.DS, "X509IssuerName").setTextContent(certificate.getIssuer().stringValue());
        XmlUtil.addChild(issuerSerial, XmlUtil.DS, "X509SerialNumber").setTextContent(
                certificate.asX509Certificate().getSerialNumber().toString());
    }

    /** Whether SigningCertificate names certificate: its SHA-256 digest, issuer and serial number. */
    public boolean isSigningCertificate(ECertificate certificate) {
        Element cert = XmlUtil.getChild(XmlUtil.getChild(element, XmlUtil.XADES, "SigningCertificate"), XmlUtil.XADES, "Cert");
        Element digest = XmlUtil.getChild(XmlUtil.getChild(cert, XmlUtil.XADES, "CertDigest"), XmlUtil.DS, "DigestValue");
        Element issuerSerial = XmlUtil.getChild(cert, XmlUtil.XADES, "IssuerSerial");
        Element issuer = XmlUtil.getChild(issuerSerial, XmlUtil.DS, "X509IssuerName");
        Element serial = XmlUtil.getChild(issuerSerial, XmlUtil.DS, "X509SerialNumber");
        return digest != null && issuer != null && serial != null
                && digest(certificate).equals(digest.getTextContent())
                && certificate.getIssuer().stringValue().equals(issuer.getTextContent())
                && certificate.asX509Certificate().getSerialNumber().toString().equals(serial.getTextContent());
    }

    private static String digest(ECertificate certificate) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
