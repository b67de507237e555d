package tr.com.zalmerex.digitalsignature.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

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

/**
 * PdfHelper and CadesHelper with a test CA made here. The helpers leave a placeholder signature value; each test
 * completes the CMS with the real SHA256withRSA value over the signed info, as the real signer would.
 */
class PdfCadesHelperTest {

	private static KeyPair signerKeys;
	private static X509Certificate signer;
	private static X509Certificate stranger;
	private static Path trustedRoots;
	private static byte[] previousTrustedRoots;

	@BeforeAll
	static void makeCertificates() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair rootKeys = generator.generateKeyPair();
		KeyPair otherRootKeys = generator.generateKeyPair();
		signerKeys = generator.generateKeyPair();
		X509Certificate root = certificate("CN=Test Root", rootKeys.getPublic(), "CN=Test Root", rootKeys.getPrivate());
		signer = certificate("CN=Test Signer,SERIALNUMBER=12345678901", signerKeys.getPublic(), "CN=Test Root", rootKeys.getPrivate());
		stranger = certificate("CN=Stranger", signerKeys.getPublic(), "CN=Other Root", otherRootKeys.getPrivate());
		// KurumsalKokCertificateFinder reads the trusted roots from the classpath resource kurumsalkok.
		trustedRoots = Path.of(PdfCadesHelperTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("kurumsalkok");
		previousTrustedRoots = Files.exists(trustedRoots) ? Files.readAllBytes(trustedRoots) : null;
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

	private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 3_600_000), new X500Name(subject), key)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	/** Puts the real signature value over the signed info in place of the placeholder in the CMS. */
	private static byte[] complete(byte[] cms, byte[] signedInfo) throws Exception {
		java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
		rsa.initSign(signerKeys.getPrivate());
		rsa.update(signedInfo);
		ContentInfo contentInfo = ContentInfo.getInstance(new ASN1InputStream(cms).readObject());
		SignedData signedData = SignedData.getInstance(contentInfo.getContent());
		SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
		signerInfo = new SignerInfo(signerInfo.getSID(), signerInfo.getDigestAlgorithm(), signerInfo.getAuthenticatedAttributes(),
				signerInfo.getDigestEncryptionAlgorithm(), new DEROctetString(rsa.sign()), signerInfo.getUnauthenticatedAttributes());
		signedData = new SignedData(signedData.getDigestAlgorithms(), signedData.getEncapContentInfo(), signedData.getCertificates(),
				signedData.getCRLs(), new DERSet(signerInfo));
		return new ContentInfo(contentInfo.getContentType(), signedData).getEncoded(ASN1Encoding.DER);
	}

	/** PdfHelper.sign on a one-page PDF, then the completed CMS written into the /Contents hex string. */
	private static byte[] signPdf(X509Certificate certificate) throws Exception {
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(doc);
		}
		Holder<byte[]> signed = new Holder<>();
		Holder<byte[]> signedInfo = new Holder<>();
		new PdfHelper().sign(Base64.getEncoder().encodeToString(certificate.getEncoded()), doc.toByteArray(), signed, signedInfo);
		assertTrue(validate(signed.value).startsWith("INVALID"), "the placeholder value must not verify");
		byte[] pdf = signed.value.clone();
		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDSignature dictionary = document.getLastSignatureDictionary();
			assertEquals("ETSI.CAdES.detached", dictionary.getSubFilter());
			int[] range = dictionary.getByteRange();
			byte[] hex = Hex.encode(complete(dictionary.getContents(), signedInfo.value));
			Arrays.fill(pdf, range[1] + 1, range[2] - 1, (byte) '0');
			System.arraycopy(hex, 0, pdf, range[1] + 1, hex.length);
		}
		return pdf;
	}

	/** PdfValidator prints each signature's result to standard error. */
	private static String validate(byte[] pdf) throws Exception {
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
		assertTrue(result.startsWith("INVALID") && result.contains("digest"), result);
	}

	@Test
	void pdfOfACertificateFromAnUntrustedCaIsInvalid() throws Exception {
		String result = validate(signPdf(stranger));
		assertTrue(result.startsWith("INVALID") && result.contains("No trusted issuer"), result);
	}

	@Test
	void cadesSignedThenCompletedVerifiesOverTheDocument() throws Exception {
		byte[] doc = "a document".getBytes(StandardCharsets.UTF_8);
		Holder<byte[]> signed = new Holder<>();
		Holder<byte[]> signedInfo = new Holder<>();
		new CadesHelper().sign(Base64.getEncoder().encodeToString(signer.getEncoded()), doc, signed, signedInfo);
		assertNull(new CMSSignedData(signed.value).getSignedContent(), "detached");
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(doc), complete(signed.value, signedInfo.value));
		SignerInformation signerInformation = cms.getSignerInfos().iterator().next();
		assertNotNull(signerInformation.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		assertTrue(signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));
	}
}
