/*
 * Stand-in for the signature library's XAdES QualifyingProperties (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the xades:QualifyingProperties of a signature.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.xades;

public class QualifyingProperties {

    public SignedSignatureProperties getSignedSignatureProperties() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
