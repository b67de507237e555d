/*
 * Tests PDF and CAdES signing, their validation, and signing with a card key, all against a
 * throwaway PKI. makeCertificates builds a root, a signer under it and a stranger under another
 * root, and writes the root into the classpath resource kurumsalkok; restoreTrustedRoots puts that
 * resource back after all tests. The helpers return a prepared CMS plus the signed info, and
 * complete signs that info with the signer's key. validate captures what PdfHelper.validate prints
 * to standard error. The card tests share one static virtual reader, so insertCard empties it
 * before each insert.
 */
package tr.com.zalmerex.digitalsignature.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.ws.Holder;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.PKCS11Functions;
import virtualpcsc.AkisCardV11;
import virtualpcsc.VirtualTerminal;

/**
 * PdfHelper and CadesHelper with a test CA made here. The helpers leave a placeholder signature value; each test
 * completes the CMS with the real SHA256withRSA value over the signed info, as the real signer would. PdfSigner2
 * signs with the signer's key on a version 1.1 card in the virtual PC/SC reader.
 */
class PdfCadesHelperTest {

	/**
	 * One key pair serves both signer and stranger, and complete always signs with it, so a
	 * stranger's signature value still verifies and only its chain can fail.
	 */
	private static KeyPair signerKeys;
	private static X509Certificate root;
	private static X509Certificate signer;
	private static X509Certificate stranger;
	private static Path trustedRoots;
	private static byte[] previousTrustedRoots;

	@BeforeAll
	static void makeCertificates() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair rootKeys = generator.generateKeyPair();
		// Never written to the trusted roots, so anything it issues has no trusted issuer.
		KeyPair otherRootKeys = generator.generateKeyPair();
		signerKeys = generator.generateKeyPair();
		root = certificate("CN=Test Root", rootKeys.getPublic(), "CN=Test Root", rootKeys.getPrivate());
		signer = certificate("CN=Test Signer,SERIALNUMBER=12345678901", signerKeys.getPublic(), "CN=Test Root", rootKeys.getPrivate());
		stranger = certificate("CN=Stranger", signerKeys.getPublic(), "CN=Other Root", otherRootKeys.getPrivate());
		// KurumsalKokCertificateFinder reads the trusted roots from the classpath resource kurumsalkok.
		trustedRoots = Path.of(PdfCadesHelperTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("kurumsalkok");
		// Null records that the resource did not exist, so the cleanup deletes it instead of
		// rewriting it.
		previousTrustedRoots = Files.exists(trustedRoots) ? Files.readAllBytes(trustedRoots) : null;
		// The resource holds one Base64 certificate per line; only the test root is trusted while
		// these tests run.
		Files.writeString(trustedRoots, Base64.getEncoder().encodeToString(root.getEncoded()) + "\n");
	}

	@AfterAll
	static void restoreTrustedRoots() throws Exception {
		if (previousTrustedRoots == null) {
			Files.deleteIfExists(trustedRoots);
		} else {
			Files.write(trustedRoots, previousTrustedRoots);
		}
	}

	/**
	 * Issues a certificate valid from one minute ago to one hour ahead, with the current
	 * millisecond as serial. Its critical key usage is keyCertSign when subject equals issuer, as
	 * for CN=Test Root, and digitalSignature otherwise, as for the signer and the stranger.
	 */
	private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 3_600_000), new X500Name(subject), key)
				.addExtension(Extension.keyUsage, true, new KeyUsage(subject.equals(issuer) ? KeyUsage.keyCertSign : KeyUsage.digitalSignature))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	/** Puts the real signature value over the signed info in place of the placeholder in the CMS. */
	private static byte[] complete(byte[] cms, byte[] signedInfo) throws Exception {
		java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
		rsa.initSign(signerKeys.getPrivate());
		rsa.update(signedInfo);
		// Parses the placeholder CMS. ASN.1 objects are rebuilt rather than changed, so a new
		// SignerInfo and SignedData are made around the real value.
		ContentInfo contentInfo = ContentInfo.getInstance(new ASN1InputStream(cms).readObject());
		SignedData signedData = SignedData.getInstance(contentInfo.getContent());
		SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
		// Keeps the signer ID, algorithms and both attribute sets, and swaps only the signature
		// octets for the value computed over signedInfo.
		signerInfo = new SignerInfo(signerInfo.getSID(), signerInfo.getDigestAlgorithm(), signerInfo.getAuthenticatedAttributes(),
				signerInfo.getDigestEncryptionAlgorithm(), new DEROctetString(rsa.sign()), signerInfo.getUnauthenticatedAttributes());
		// The new set holds only this one signer info, so the CMS is assumed to carry a single
		// signer.
		signedData = new SignedData(signedData.getDigestAlgorithms(), signedData.getEncapContentInfo(), signedData.getCertificates(),
				signedData.getCRLs(), new DERSet(signerInfo));
		return new ContentInfo(contentInfo.getContentType(), signedData).getEncoded(ASN1Encoding.DER);
	}

	private static byte[] onePagePdf() throws Exception {
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(doc);
		}
		return doc.toByteArray();
	}

	/** PdfHelper.sign on a one-page PDF, then the completed CMS written into the /Contents hex string. */
	private static byte[] signPdf(X509Certificate certificate) throws Exception {
		// Holders act as out parameters: signed receives the PDF with its placeholder signature,
		// and signedInfo receives the bytes the real signer must sign.
		Holder<byte[]> signed = new Holder<>();
		Holder<byte[]> signedInfo = new Holder<>();
		new PdfHelper().sign(Base64.getEncoder().encodeToString(certificate.getEncoded()), onePagePdf(), signed, signedInfo);
		assertTrue(validate(signed.value).startsWith("INVALID"), "the placeholder value must not verify");
		// Patched on a copy, so signed.value keeps the PDF exactly as the helper returned it.
		byte[] pdf = signed.value.clone();
		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDSignature dictionary = document.getLastSignatureDictionary();
			assertEquals("ETSI.CAdES.detached", dictionary.getSubFilter());
			// ByteRange is {start1, len1, start2, len2}, and the unsigned gap between range[1] and
			// range[2] is the angle-bracketed hex of /Contents. The bounds plus and minus one skip
			// the brackets. For example, with 1000 and 19000 the digits at 1001 to 18998 are
			// zeroed, and the new hex, which must fit that gap, is written from 1001, leaving zero
			// padding after it.
			int[] range = dictionary.getByteRange();
			byte[] hex = Hex.encode(complete(dictionary.getContents(), signedInfo.value));
			Arrays.fill(pdf, range[1] + 1, range[2] - 1, (byte) '0');
			System.arraycopy(hex, 0, pdf, range[1] + 1, hex.length);
		}
		return pdf;
	}

	/** PdfValidator prints each signature's result to standard error. */
	private static String validate(byte[] pdf) throws Exception {
		// System.err is swapped for a buffer and restored in finally, so a throwing validation
		// cannot leave later output captured.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			new PdfHelper().validate(pdf);
		} finally {
			System.setErr(err);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void pdfSignedThenCompletedIsValidUntilASignedByteChanges() throws Exception {
		byte[] pdf = signPdf(signer);
		String result = validate(pdf);
		assertTrue(result.startsWith("VALID") && result.contains("CN=Test Signer"), result);
		// The header's binary comment line lies in the signed byte range.
		pdf[11] ^= 1;
		result = validate(pdf);
		// Changing a signed byte must surface as a digest mismatch, not as a bad signature value.
		assertTrue(result.startsWith("INVALID") && result.contains("digest"), result);
	}

	@Test
	void pdfOfACertificateFromAnUntrustedCaIsInvalid() throws Exception {
		String result = validate(signPdf(stranger));
		// The stranger's signature value verifies with the shared key, so only the missing trusted
		// issuer can make it invalid.
		assertTrue(result.startsWith("INVALID") && result.contains("No trusted issuer"), result);
	}

	@Test
	void cadesSignedThenCompletedVerifiesOverTheDocument() throws Exception {
		byte[] doc = "a document".getBytes(StandardCharsets.UTF_8);
		Holder<byte[]> signed = new Holder<>();
		Holder<byte[]> signedInfo = new Holder<>();
		new CadesHelper().sign(Base64.getEncoder().encodeToString(signer.getEncoded()), doc, signed, signedInfo);
		// Null signed content means the CMS is detached, so the document has to be supplied again
		// to verify it.
		assertNull(new CMSSignedData(signed.value).getSignedContent(), "detached");
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(doc), complete(signed.value, signedInfo.value));
		SignerInformation signerInformation = cms.getSignerInfos().iterator().next();
		// The signing-certificate-v2 attribute must be among the signed attributes.
		assertNotNull(signerInformation.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		assertTrue(signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));
	}

	/** Alone in the virtual reader: a card with this PIN holding the signer's certificate (2F10) and key, and the root's certificate (2F11). */
	private static void insertCard(String pin) throws Exception {
		// Removing first leaves exactly one card, so the slot list below has one entry.
		VirtualTerminal.READER.remove();
		VirtualTerminal.READER.insert(new AkisCardV11(new byte[8], pin, (RSAPrivateCrtKey) signerKeys.getPrivate(), signer.getEncoded(), root.getEncoded()));
	}

	@Test
	void pkcs11FunctionsLogInAndFindTheSignatureCertificate() throws Exception {
		insertCard("1234");
		PKCS11Functions pkcs11 = new PKCS11Functions();
		// The single inserted card appears as slot 1.
		assertArrayEquals(new long[] {1}, pkcs11.getSlotList());
		pkcs11.openSession(1);
		// A wrong PIN fails with ISO 7816-4 status 63C2, verification failed with two tries left;
		// the right PIN then still logs in.
		assertEquals(0x63C2, assertThrows(AkisException.class, () -> pkcs11.login("4321")).getErrorCode());
		pkcs11.login("1234");
		List<byte[]> certificates = pkcs11.getSignatureCertificates();
		assertEquals(1, certificates.size(), "the root's certificate is no signature certificate");
		assertArrayEquals(signer.getEncoded(), certificates.get(0));
		pkcs11.closeSession();
	}

	@Test
	void pdfSigner2SignsWithTheCardKey() throws Exception {
		// PdfSigner2 logs in with the PIN it takes from PdfHelper.newConfig(), so the card must
		// carry that PIN; the next test shows another PIN is refused.
		insertCard("<PIN>");
		PdfSigner2 pdfSigner = new PdfSigner2(PdfHelper.newConfig());
		byte[] pdf = pdfSigner.sign(onePagePdf());
		// Releases the card before the PDF is validated.
		pdfSigner.finilizeSmartCard();
		String result = validate(pdf);
		assertTrue(result.startsWith("VALID") && result.contains("CN=Test Signer"), result);
	}

	@Test
	void pdfSigner2RefusesAnotherPinAndAnEmptyReader() throws Exception {
		insertCard("0000");
		// The PIN is refused while the constructor runs, so construction already opens the slot
		// and logs in.
		assertEquals("Invalid PIN", assertThrows(Exception.class, () -> new PdfSigner2(PdfHelper.newConfig())).getMessage());
		VirtualTerminal.READER.remove();
		// With the reader empty, construction fails at opening a slot, with the message exactly as
		// the code spells it.
		assertEquals("No slot can be openned", assertThrows(Exception.class, () -> new PdfSigner2(PdfHelper.newConfig())).getMessage());
	}
}
