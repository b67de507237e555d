/*
 * Stand-in for the signature library's XML SignedInfo (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the ds:SignedInfo of a signature.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model;

import tr.gov.norverix.uekae.esya.api.xmlsignature.C14nMethod;
import tr.gov.norverix.uekae.esya.api.xmlsignature.SignatureMethod;

public class SignedInfo {

    public void setSignatureMethod(SignatureMethod signatureMethod) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public C14nMethod getCanonicalizationMethod() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public void setCanonicalizationMethod(C14nMethod c14nMethod) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public Reference getReferenceByURI(String uri) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
