/*
 * Stand-in for the signature library's TrustedCertificateFinder (tr.gov.norverix.uekae.esya.api), which can't
 * be had: finds the trusted root certificates that a chain must end in.
 */
package tr.gov.norverix.uekae.esya.api.certificate.validation.find.certificate.trusted;

import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;

public abstract class TrustedCertificateFinder {

    protected abstract List<ECertificate> _findTrustedCertificate();

    public List<ECertificate> findTrustedCertificate() {
        return _findTrustedCertificate();
    }
}
