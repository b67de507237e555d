/*
 * Acts as a signing key that signs nothing. Its sign method keeps the bytes the library hands it
 * and returns a placeholder, so getSignedInfo can later give out exactly what a real key must
 * sign.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.security.spec.AlgorithmParameterSpec;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;

public class CadesFakeSigner implements BaseSigner {

	private String algorithmStr;
	private byte[] signedInfo;
	
	public CadesFakeSigner(String algorithmStr) {
		this.algorithmStr = algorithmStr;
	}

	public CadesFakeSigner() {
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
		// Only the latest call is kept, and getSignedInfo returns null until sign has run at least
		// once.
		this.signedInfo = data;
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = 'w';
		}
		return bytes;
	}

	public byte[] getSignedInfo() {
		return signedInfo;
	}
}
