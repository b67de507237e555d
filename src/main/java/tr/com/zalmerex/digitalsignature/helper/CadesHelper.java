/*
 * Turns a Base64 certificate string into an X.509 certificate and builds a CMS signature over doc
 * with the placeholder signer. It returns the encoded structure through signed and the bytes that
 * still need a real signature through signedInfo.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.ws.Holder;

import org.apache.commons.codec.binary.Base64;

public class CadesHelper {

	public void sign(String cert, byte[] doc, Holder<byte[]> signed, Holder<byte[]> signedInfo) throws Exception {
		// The cert argument must be Base64 of an encoded certificate; decoding or parsing errors
		// propagate to the caller.
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(cert)));
		CadesSigner signer = new CadesSigner(certificate, null);
		signed.value = signer.sign(doc);
		signedInfo.value = signer.getFakeSigner().getSignedInfo();
	}
}
