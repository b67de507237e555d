/*
 * Tests XmlHelper's XML signing, counter-signing and validation end to end, with a PKI built at
 * test time. pki makes a root, an intermediate, three end-entity certificates and a second
 * certificate on the signer's key. write records each resource's earlier bytes in previous before
 * overwriting it, and restoreResources replays them. sign calls the helper, then swaps the Base64
 * placeholder value for a real signature over the signed info, made with the given key, so passing
 * a wrong key yields a document whose signature value fails.
 */
package tr.com.zalmerex.digitalsignature.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Holder;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The XML jobs as Main runs them: sign or counter-sign, then put a real SHA256withRSA value over
 * the signed info in place of the placeholder, then validate. A test root (in "kurumsalkok") and
 * an intermediate CA (in "kurumsal") are written into the test classes at test time, and the
 * resources as they were are put back after.
 */
class XmlHelperTest {

	/**
	 * Must equal the signature value that XmlHelper writes as a placeholder; sign asserts it
	 * appears as element text before replacing it.
	 */
	private static final String PLACEHOLDER = Base64.getEncoder().encodeToString(new byte[]{-33, 89, -38, -118, 107, -13, 17, -8, 5});
	/**
	 * A default namespace, an empty ext element used as the target tag, a text node and a comment,
	 * so signing covers each of these node kinds.
	 */
	private static final byte[] DOC = "<a xmlns=\"urn:test\"><ext/><b>text</b><!-- note --></a>".getBytes(StandardCharsets.UTF_8);

	private static KeyPair signerKeys, counterKeys, strangerKeys;
	private static String signer, counterSigner, stranger, signerSwapped;
	/**
	 * Incremented before each issue, so certificates get serials 1, 2, 3 and so on in creation
	 * order.
	 */
	private static int serial;
	/**
	 * Maps each overwritten resource to its earlier bytes, or to null when it did not exist, so
	 * restoring deletes it.
	 */
	private static final Map<Path, byte[]> previous = new HashMap<>();

	@BeforeAll
	static void pki() throws Exception {
		KeyPair rootKeys = keys(), intermediateKeys = keys(), otherRootKeys = keys();
		signerKeys = keys();
		counterKeys = keys();
		strangerKeys = keys();
		X509Certificate root = issue("CN=Test Root", rootKeys, "CN=Test Root", rootKeys);
		X509Certificate intermediate = issue("CN=Test Intermediate", intermediateKeys, "CN=Test Root", rootKeys);
		signer = base64(issue("CN=Test Signer,SERIALNUMBER=12345678901", signerKeys, "CN=Test Root", rootKeys));
		// Issued under the intermediate, so validating the counter-signature needs the
		// intermediate from the kurumsal resource to reach the root.
		counterSigner = base64(issue("CN=Test Counter Signer", counterKeys, "CN=Test Intermediate", intermediateKeys));
		stranger = base64(issue("CN=Test Stranger", strangerKeys, "CN=Other Root", otherRootKeys));
		// Same key and root as the signer but another subject: its signature value verifies, yet
		// the certificate is not the one that was signed for.
		signerSwapped = base64(issue("CN=Test Other Signer", signerKeys, "CN=Test Root", rootKeys));
		// The test classes directory is on the class path, so resources written here are what the
		// helper reads.
		Path classes = Path.of(XmlHelperTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		write(classes.resolve("kurumsalkok"), base64(root));
		write(classes.resolve("kurumsal"), base64(intermediate));
	}

	private static void write(Path resource, String certificate) throws Exception {
		previous.put(resource, Files.exists(resource) ? Files.readAllBytes(resource) : null);
		Files.writeString(resource, certificate + "\n");
	}

	@AfterAll
	static void restoreResources() throws Exception {
		for (Map.Entry<Path, byte[]> resource : previous.entrySet()) {
			if (resource.getValue() == null) {
				Files.deleteIfExists(resource.getKey());
			} else {
				Files.write(resource.getKey(), resource.getValue());
			}
		}
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate issue(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys) throws Exception {
		long now = System.currentTimeMillis();
		// Valid from one hour ago to one day ahead, with no extensions.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(++serial), new Date(now - 3600000L), new Date(now + 86400000L), new X500Name(subject),
				subjectKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	private static String base64(X509Certificate certificate) throws Exception {
		return Base64.getEncoder().encodeToString(certificate.getEncoded());
	}

	/** Signs, or counter-signs when counter is set, and completes the new signature with key. */
	private static String sign(String cert, byte[] doc, String tag, boolean counter, PrivateKey key) throws Exception {
		Holder<byte[]> signed = new Holder<>();
		Holder<byte[]> signedInfo = new Holder<>();
		if (counter) {
			// A counter-signature has no tag; it is added to the signature already in doc.
			new XmlHelper().signCounter(cert, doc, signed, signedInfo);
		} else {
			new XmlHelper().sign(cert, doc, tag, signed, signedInfo);
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(signedInfo.value);
		String xml = new String(signed.value, StandardCharsets.UTF_8);
		assertTrue(xml.contains(">" + PLACEHOLDER + "<"), xml);
		// Replaces every occurrence of the placeholder, which sign expects to appear once as the
		// signature value.
		return xml.replace(PLACEHOLDER, Base64.getEncoder().encodeToString(signature.sign()));
	}

	private static List<Certificate> validate(String xml) throws Exception {
		return new XmlHelper().validate(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void signedDocumentValidatesToItsSigner() throws Exception {
		List<Certificate> certificates = validate(sign(signer, DOC, null, false, signerKeys.getPrivate()));
		assertEquals(1, certificates.size());
		// Certificate content is the Base64 of the encoded certificate, so it equals the string
		// the signer was issued as.
		assertEquals(signer, certificates.get(0).getContent());

		String tagged = sign(signer, DOC, "ext", false, signerKeys.getPrivate());
		// With tag "ext" the signature is placed inside the ext element.
		assertTrue(tagged.contains("<ext><ds:Signature"), tagged);
		assertEquals(signer, validate(tagged).get(0).getContent());
	}

	@Test
	void counterSignedDocumentValidatesToBothSigners() throws Exception {
		String signed = sign(signer, DOC, null, false, signerKeys.getPrivate());
		String counterSigned = sign(counterSigner, signed.getBytes(StandardCharsets.UTF_8), null, true, counterKeys.getPrivate());
		List<Certificate> certificates = validate(counterSigned);
		assertEquals(2, certificates.size());
		// The original signer comes first and the counter-signer second.
		assertEquals(signer, certificates.get(0).getContent());
		assertEquals(counterSigner, certificates.get(1).getContent());

		// a counter-signature whose value is wrong makes the whole signature invalid
		String badCounter = sign(counterSigner, signed.getBytes(StandardCharsets.UTF_8), null, true, signerKeys.getPrivate());
		assertTrue(assertThrows(HelperException.class, () -> validate(badCounter)).getMessage().startsWith("INVALID_SIGNATURE:"));
	}

	@Test
	void badSignaturesAreRefused() throws Exception {
		// Text changed after signing breaks the reference digest.
		String changed = sign(signer, DOC, null, false, signerKeys.getPrivate()).replace(">text<", ">other<");
		// A value made with another key fails the signature value check while the digests still
		// match.
		String wrongValue = sign(signer, DOC, null, false, counterKeys.getPrivate());
		String untrusted = sign(stranger, DOC, null, false, strangerKeys.getPrivate());
		// KeyInfo holds another certificate on the signer's key from the same root
		String swapped = sign(signer, DOC, null, false, signerKeys.getPrivate()).replace(signer, signerSwapped);
		// Map.of rejects duplicate keys; the four documents differ, so each gets its own expected
		// reason.
		Map<String, String> why = Map.of(changed, "Digest does not match for reference URI=", wrongValue, "Signature value does not verify",
				untrusted, "No trusted issuer found", swapped, "SigningCertificate");
		why.forEach((xml, reason) -> {
			HelperException e = assertThrows(HelperException.class, () -> validate(xml));
			assertTrue(e.getMessage().startsWith("INVALID_SIGNATURE:") && e.getMessage().contains(reason), e.getMessage());
		});
		// A document with no signature gets exactly SIGNATURE_NOT_FOUND, not an INVALID_SIGNATURE
		// message.
		assertEquals("SIGNATURE_NOT_FOUND", assertThrows(HelperException.class,
				() -> validate(new String(DOC, StandardCharsets.UTF_8))).getMessage());
	}
}
