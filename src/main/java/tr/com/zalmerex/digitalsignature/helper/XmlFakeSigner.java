/*
 * A BaseSigner that does no cryptography. sign records the bytes it is given and returns a fixed
 * byte array. getSignedInfo hands the recorded bytes back, so a caller can take the data to be
 * signed out of a signing run.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.security.spec.AlgorithmParameterSpec;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;

public class XmlFakeSigner implements BaseSigner {

    private byte[] signedInfo;
    private String algorithmStr;

    public XmlFakeSigner(String algorithmStr) {
        this.algorithmStr = algorithmStr;
    }

    public XmlFakeSigner() {
        this("RSA-with-SHA256");
    }

    @Override
    public AlgorithmParameterSpec getAlgorithmParameterSpec() {
        return null;
    }

    @Override
    public String getSignatureAlgorithmStr() {
        return algorithmStr;
    }

    @Override
    public byte[] sign(byte[] data) throws ESYAException {
        // Each call overwrites the previous value; before any call, getSignedInfo returns null.
        this.signedInfo = data;
        return new byte[]{-33, 89, -38, -118, 107, -13, 17, -8, 5};
    }

    public byte[] getSignedInfo() {
        return signedInfo;
    }

}
