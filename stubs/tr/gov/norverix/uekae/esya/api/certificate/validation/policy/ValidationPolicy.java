/*
 * Stand-in for the signature library's ValidationPolicy (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a certificate validation policy: the finders of issuer certificates and of trusted roots.
 */
package tr.gov.norverix.uekae.esya.api.certificate.validation.policy;

import tr.gov.norverix.uekae.esya.api.certificate.validation.find.certificate.CertificateFinder;
import tr.gov.norverix.uekae.esya.api.certificate.validation.find.certificate.trusted.TrustedCertificateFinder;

public class ValidationPolicy {

    private final CertificateFinder certificateFinder;
    private final TrustedCertificateFinder trustedCertificateFinder;

    public ValidationPolicy(CertificateFinder certificateFinder, TrustedCertificateFinder trustedCertificateFinder) {
        this.certificateFinder = certificateFinder;
        this.trustedCertificateFinder = trustedCertificateFinder;
    }

    public CertificateFinder getCertificateFinder() {
        return certificateFinder;
    }

    public TrustedCertificateFinder getTrustedCertificateFinder() {
        return trustedCertificateFinder;
    }
}
