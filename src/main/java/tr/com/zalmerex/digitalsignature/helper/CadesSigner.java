/*
 * Builds a CAdES-BES CMS structure over a document for one certificate. The signing step goes
 * through a CadesFakeSigner, so the result holds a placeholder signature while the bytes to be
 * signed stay retrievable through getFakeSigner.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.norverix.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;

public class CadesSigner {

	private Config config;
	
	private X509Certificate cert;
	
	private CadesFakeSigner fakeSigner;
	
	public CadesSigner(X509Certificate cert, Config config) {
		this.config = config;
		this.cert = cert;
		// There is one placeholder signer per instance, so each call to sign overwrites the bytes
		// captured by the previous call.
		this.fakeSigner = new CadesFakeSigner();
	}
	
	public byte[] sign(byte[] doc) throws Exception {
		BaseSignedData bs = new BaseSignedData();
		SignableByteArray externalContent = new SignableByteArray(doc);
		bs.addContent(externalContent, false);
		
		HashMap<String, Object> params = new HashMap<>();
		// Switches off certificate validation before signing, so building the structure does not
		// depend on path or revocation checks of the signer certificate.
		params.put(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING, false);
		
		ECertificate eCertificate = new ECertificate(cert.getEncoded());
		// The placeholder signer receives the to-be-signed bytes during this call, before
		// getEncoded runs.
		bs.addSigner(ESignatureType.TYPE_BES, eCertificate, fakeSigner, null, params);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(bs.getEncoded());
		bos.flush();
		return bos.toByteArray();
	}
	
	public CadesFakeSigner getFakeSigner() {
		return fakeSigner;
	}
}
