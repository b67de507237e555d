/*
 * Stand-in for the signature library's CertificateFinder (tr.gov.norverix.uekae.esya.api), which can't
 * be had: finds the issuer certificates that a chain is built from.
 */
package tr.gov.norverix.uekae.esya.api.certificate.validation.find.certificate;

import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;

public abstract class CertificateFinder {

    protected abstract List<ECertificate> _findCertificate(ECertificate aCertificateToFind);

    public List<ECertificate> findCertificate(ECertificate aCertificateToFind) {
        return _findCertificate(aCertificateToFind);
    }
}
