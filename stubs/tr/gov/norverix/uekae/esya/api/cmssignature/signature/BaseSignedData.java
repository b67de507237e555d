/*
 * Stand-in for the signature library's BaseSignedData (tr.gov.norverix.uekae.esya.api), which can't
 * be had: CMS signed data being built.
 */
package tr.gov.norverix.uekae.esya.api.cmssignature.signature;

import java.util.List;
import java.util.Map;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;

public class BaseSignedData {

    public void addContent(SignableByteArray content, boolean encapsulated) throws ESYAException {
        throw new UnsupportedOperationException("issue 4: PDF and CAdES jobs");
    }

    public void addSigner(ESignatureType type, ECertificate certificate, BaseSigner signer, List<?> optionalAttributes, Map<String, Object> parameters) throws ESYAException {
        throw new UnsupportedOperationException("issue 4: PDF and CAdES jobs");
    }

    public byte[] getEncoded() throws ESYAException {
        throw new UnsupportedOperationException("issue 4: PDF and CAdES jobs");
    }
}
