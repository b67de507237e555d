/*
 * Stand-in for the signature library's XML SignatureValidationResult (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the result of verifying an XML signature and its counter-signatures.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

import java.util.List;

import tr.gov.norverix.uekae.esya.api.signature.CertificateStatusInfo;

public class SignatureValidationResult implements tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult {

    public ValidationResultType getType() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public String getCheckResult() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    @Override
    public CertificateStatusInfo getCertificateStatusInfo() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public List<tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult> getCounterSignatureValidationResults() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
