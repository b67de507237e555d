/*
 * Wraps another BaseSigner. Algorithm queries are passed through and logged at INFO on the global
 * logger, and sign records the incoming bytes before delegating, so getSignedInfo shows what the
 * wrapped signer was asked to sign.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.security.spec.AlgorithmParameterSpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;

public class FakeSigner2 implements BaseSigner {

	private byte[] signedInfo;
	
	private BaseSigner baseSigner;
	
	public FakeSigner2(BaseSigner baseSigner) {
		this.baseSigner = baseSigner;
	}
	
	@Override
	public AlgorithmParameterSpec getAlgorithmParameterSpec() {
		AlgorithmParameterSpec ret = baseSigner.getAlgorithmParameterSpec();
		Logger.getGlobal().log(Level.INFO, "getAlgorithmParameterSpec(): " + ret);
		return ret;
	}

	@Override
	public String getSignatureAlgorithmStr() {
		String ret = baseSigner.getSignatureAlgorithmStr();
		Logger.getGlobal().log(Level.INFO, "getSignatureAlgorithmStr(): " + ret);
		return ret;
	}

	@Override
	public byte[] sign(byte[] data) throws ESYAException {
		// Stored before delegating, so the bytes are kept even if the wrapped signer throws; this
		// stays null until the first call.
		this.signedInfo = data;
		return baseSigner.sign(data);
	}

	public byte[] getSignedInfo() {
		return signedInfo;
	}
}
