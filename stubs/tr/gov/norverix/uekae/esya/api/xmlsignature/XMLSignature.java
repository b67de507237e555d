/*
 * Stand-in for the signature library's XMLSignature (tr.gov.norverix.uekae.esya.api), which can't
 * be had: an enveloped XAdES-BES ds:Signature, made, counter-signed or verified.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.SignedInfo;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.Transforms;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo.KeyInfo;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.xades.QualifyingProperties;

public class XMLSignature {

    public XMLSignature(Context context, boolean detached) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public XMLSignature(Element element, Context context) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public Element getElement() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public void addDocument(String uri, String mimeType, Transforms transforms, DigestMethod digestMethod, boolean includeContent) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public SignedInfo getSignedInfo() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public void addKeyInfo(ECertificate certificate) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public KeyInfo getKeyInfo() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public QualifyingProperties getQualifyingProperties() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public void sign(BaseSigner signer) throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public String getSignatureValueId() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public XMLSignature createCounterSignature() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public SignatureValidationResult verify() throws XMLSignatureException {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
