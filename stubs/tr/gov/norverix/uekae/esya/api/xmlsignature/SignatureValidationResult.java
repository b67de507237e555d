/*
 * Stand-in for the signature library's XML SignatureValidationResult (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the result of verifying an XML signature and its counter-signatures.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

import java.util.List;

import tr.gov.norverix.uekae.esya.api.signature.CertificateStatusInfo;

public class SignatureValidationResult implements tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult {

    private final ValidationResultType type;
    private final String checkResult;
    private final CertificateStatusInfo certificateStatusInfo;
    private final List<tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult> counterSignatureValidationResults;

    SignatureValidationResult(ValidationResultType type, String checkResult, CertificateStatusInfo certificateStatusInfo,
            List<tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult> counterSignatureValidationResults) {
        this.type = type;
        this.checkResult = checkResult;
        this.certificateStatusInfo = certificateStatusInfo;
        this.counterSignatureValidationResults = counterSignatureValidationResults;
    }

    public ValidationResultType getType() {
        return type;
    }

    /** What failed, one failure a line; when VALID, says so. */
    public String getCheckResult() {
        return checkResult;
    }

    @Override
    public CertificateStatusInfo getCertificateStatusInfo() {
        return certificateStatusInfo;
    }

    public List<tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult> getCounterSignatureValidationResults() {
        return counterSignatureValidationResults;
    }
}
