/*
 * Stand-in for the signature library's signature SignatureValidationResult (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the result of verifying one signature.
 */
package tr.gov.norverix.uekae.esya.api.signature;

public interface SignatureValidationResult {

    CertificateStatusInfo getCertificateStatusInfo();
}
