/*
 * Stand-in for the signature library's certificate validation (tr.gov.norverix.uekae.esya.api), which can't
 * be had: builds the chain from a certificate up to a trusted root with the policy's finders, checking each certificate's signature and validity period.
 */
package tr.gov.norverix.uekae.esya.api.certificate.validation;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.policy.ValidationPolicy;

public class CertificateValidation {

    private static final int MAX_CHAIN_LENGTH = 10;

    /**
     * Returns null when the certificate chains up to a trusted root at the given time, else the
     * first failure found.
     */
    public static String validate(ValidationPolicy policy, ECertificate certificate, Date time) {
        if (policy == null) {
            return "No certificate validation policy";
        }
        List<ECertificate> trusted = policy.getTrustedCertificateFinder().findTrustedCertificate();
        ECertificate current = certificate;
        for (int i = 0; i < MAX_CHAIN_LENGTH; i++) {
            X509Certificate x509 = current.asX509Certificate();
            if (time.before(x509.getNotBefore()) || time.after(x509.getNotAfter())) {
                return "Certificate is out of its validity period: " + current.getSubject().stringValue();
            }
            if (trusted.contains(current)) {
                return null;
            }
            ECertificate issuer = findIssuer(trusted, x509);
            if (issuer == null) {
                issuer = findIssuer(policy.getCertificateFinder().findCertificate(current), x509);
            }
            if (issuer == null) {
                return "No trusted issuer found for certificate: " + current.getSubject().stringValue();
            }
            current = issuer;
        }
        return "Certificate chain is too long: " + certificate.getSubject().stringValue();
    }

    private static ECertificate findIssuer(List<ECertificate> candidates, X509Certificate certificate) {
        for (ECertificate candidate : candidates) {
            X509Certificate issuer = candidate.asX509Certificate();
            if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                continue;
            }
            try {
                certificate.verify(issuer.getPublicKey());
                return candidate;
            } catch (GeneralSecurityException e) {
                // signed by another key of the same name: try the next candidate
            }
        }
        return null;
    }
}
