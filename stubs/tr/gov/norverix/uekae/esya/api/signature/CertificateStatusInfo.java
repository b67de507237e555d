/*
 * Stand-in for the signature library's CertificateStatusInfo (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the signer's certificate and what its validation found.
 */
package tr.gov.norverix.uekae.esya.api.signature;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;

public class CertificateStatusInfo {

    private final ECertificate certificate;

    public CertificateStatusInfo(ECertificate certificate) {
        this.certificate = certificate;
    }

    public ECertificate getCertificate() {
        return certificate;
    }
}
