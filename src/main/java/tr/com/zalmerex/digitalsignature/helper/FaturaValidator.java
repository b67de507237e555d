/*
 * Verifies the XML signature found inside a document and reports the certificates behind it. The
 * bytes are parsed into a namespace-aware DOM, the first Signature element is verified by the
 * library with the Config given at construction, and any result other than VALID becomes a
 * HelperException. On success the certificate of the signer and those of its direct counter
 * signatures are mapped to Certificate objects.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;
import tr.gov.norverix.uekae.esya.api.xmlsignature.SignatureValidationResult;
import tr.gov.norverix.uekae.esya.api.xmlsignature.ValidationResultType;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignature;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignatureException;
import tr.gov.norverix.uekae.esya.api.xmlsignature.config.Config;

public class FaturaValidator {

	/**
	 * Shared by every validation call and set into a fresh Context each time.
	 */
	private Config config;
	
	public FaturaValidator(Config config) {
		this.config = config;
	}
	
	public List<Certificate> validateAndGetCertificatesB(byte[] doc) throws HelperException, ParserConfigurationException, SAXException, IOException, XMLSignatureException, CertificateEncodingException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Needed so that getElementsByTagNameNS below can match by namespace URI.
		dbf.setNamespaceAware(true);
		// Do not resolve external entities or DTDs from the untrusted input
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document faturaDoc = db.parse(new ByteArrayInputStream(doc));
		
		Context context = new Context();
		context.setConfig(config);
		context.setDocument(faturaDoc);
		// Searches only the descendants of the root, so a root that is itself a Signature is not
		// found; with several signatures only the first in document order is verified.
		Element signatureElement = (Element) faturaDoc.getDocumentElement().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
		if (signatureElement == null) {
			// Fallback for a Signature element outside the xmldsig namespace; it compares
			// qualified names, so only an unprefixed Signature matches.
			signatureElement = (Element) faturaDoc.getDocumentElement().getElementsByTagName("Signature").item(0);
		}
		
		if (signatureElement == null) {
			throw new HelperException("SIGNATURE_NOT_FOUND");
		}
		
		XMLSignature signature = new XMLSignature(signatureElement, context);
		SignatureValidationResult result = (SignatureValidationResult) signature.verify();
		if (result.getType() != ValidationResultType.VALID) {
			String checkResult = result.getCheckResult();
			// Collapses line breaks so the message stays on one line; for example a, CRLF, b
			// becomes "a b", while a lone carriage return is left as is.
			checkResult = checkResult.replaceAll("\\n|\\r\\n", " ");
			throw new HelperException("INVALID_SIGNATURE:" + checkResult);
		}
		List<ECertificate> eCertificateList = new LinkedList<>();
		// The main signer's certificate always comes first in the returned list.
		eCertificateList.add(result.getCertificateStatusInfo().getCertificate());
		List<tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult> counter = result.getCounterSignatureValidationResults();
		if (counter != null) {
			// Only counter signatures attached directly to this signature are read; counter
			// signatures of counter signatures are not walked.
			for (tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult counterResult : counter) {
				eCertificateList.add(counterResult.getCertificateStatusInfo().getCertificate());
			}
		}
		
		List<Certificate> certificateList = new LinkedList<>();
		for (ECertificate eCertificate : eCertificateList) {
			Certificate certificate = new Certificate();
			certificate.setCommonName(eCertificate.getSubject().getCommonNameAttribute());
			certificate.setSerialNumber(eCertificate.getSubject().getSerialNumberAttribute());
			// Content is the encoded certificate in Base64, and the validity dates go through
			// DateUtils.dateToXML from their millisecond values.
			certificate.setContent(Base64.encodeBase64String(eCertificate.getEncoded()));
			certificate.setValidFrom(DateUtils.dateToXML(eCertificate.getNotBefore().getTime()));
			certificate.setValidTo(DateUtils.dateToXML(eCertificate.getNotAfter().getTime()));
			certificate.setIssuer(eCertificate.getIssuer().getCommonNameAttribute());
			certificateList.add(certificate);
		}
		return certificateList;
	}
}
