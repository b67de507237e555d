/*
 * Stand-in for the signature library's XMLSignature (tr.gov.norverix.uekae.esya.api), which can't
 * be had: an enveloped XAdES-BES ds:Signature, made, counter-signed or verified. Apache Santuario
 * resolves the references and does the transforms, canonicalization, digests and signature check.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.signature.CertificateStatusInfo;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.SignedInfo;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.Transforms;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo.KeyInfo;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.xades.QualifyingProperties;
import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class XMLSignature {

    private static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    private static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";
    private static final String COUNTERSIGNED_SIGNATURE = "http://uri.etsi.org/01903#CountersignedSignature";

    static {
        Init.init();
    }

    private final Context context;
    private final Element element;

    /**
     * A new signature in the context's document, not yet placed in it: SignedInfo (inclusive
     * canonicalization, RSA-SHA256), an empty SignatureValue with an Id, and a ds:Object with the
     * XAdES QualifyingProperties.
     */
    public XMLSignature(Context context, boolean detached) {
        this.context = context;
        String suffix = UUID.randomUUID().toString();
        element = context.getDocument().createElementNS(XmlUtil.DS, "ds:Signature");
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", XmlUtil.DS);
        XmlUtil.setId(element, "Signature-" + suffix);
        Element signedInfo = XmlUtil.addChild(element, XmlUtil.DS, "SignedInfo");
        XmlUtil.addChild(signedInfo, XmlUtil.DS, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", C14N);
        XmlUtil.addChild(signedInfo, XmlUtil.DS, "SignatureMethod").setAttributeNS(null, "Algorithm", SignatureMethod.RSA_SHA256.getUrl());
        XmlUtil.setId(XmlUtil.addChild(element, XmlUtil.DS, "SignatureValue"), "SignatureValue-" + suffix);
        Element qualifyingProperties = XmlUtil.addChild(XmlUtil.addChild(element, XmlUtil.DS, "Object"), XmlUtil.XADES, "QualifyingProperties");
        qualifyingProperties.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XmlUtil.XADES);
        qualifyingProperties.setAttributeNS(null, "Target", "#Signature-" + suffix);
        Element signedProperties = XmlUtil.addChild(qualifyingProperties, XmlUtil.XADES, "SignedProperties");
        XmlUtil.setId(signedProperties, "SignedProperties-" + suffix);
        XmlUtil.addChild(signedProperties, XmlUtil.XADES, "SignedSignatureProperties");
    }

    /**
     * Reads a ds:Signature of the context's document. Registers every Id attribute of the
     * document, so that same-document references resolve after the document was parsed again.
     */
    public XMLSignature(Element element, Context context) throws XMLSignatureException {
        this.context = context;
        this.element = element;
        NodeList all = element.getOwnerDocument().getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttributeNS(null, "Id")) {
                e.setIdAttributeNS(null, "Id", true);
            }
        }
    }

    public Element getElement() {
        return element;
    }

    /**
     * In this stub, mimeType and includeContent are ignored, and only a reference to uri is added
     * to SignedInfo. The library records the MIME type, and when includeContent is true it places
     * the document's content inside the signature.
     */
    public void addDocument(String uri, String mimeType, Transforms transforms, DigestMethod digestMethod, boolean includeContent) throws XMLSignatureException {
        getSignedInfo().addReference(uri, null, transforms, digestMethod);
    }

    public SignedInfo getSignedInfo() {
        return new SignedInfo(child(element, "SignedInfo"));
    }

    /** KeyInfo/X509Data/X509Certificate before the ds:Object, and the XAdES SigningCertificate. */
    public void addKeyInfo(ECertificate certificate) throws XMLSignatureException {
        Element keyInfo = element.getOwnerDocument().createElementNS(XmlUtil.DS, "ds:KeyInfo");
        element.insertBefore(keyInfo, child(element, "Object"));
        XmlUtil.addChild(XmlUtil.addChild(keyInfo, XmlUtil.DS, "X509Data"), XmlUtil.DS, "X509Certificate")
                .setTextContent(Base64.getEncoder().encodeToString(certificate.getEncoded()));
        getQualifyingProperties().getSignedSignatureProperties().setSigningCertificate(certificate);
    }

    public KeyInfo getKeyInfo() {
        return new KeyInfo(child(element, "KeyInfo"));
    }

    public QualifyingProperties getQualifyingProperties() {
        return new QualifyingProperties(XmlUtil.getChild(child(element, "Object"), XmlUtil.XADES, "QualifyingProperties"));
    }

    /**
     * Adds the reference to the SignedProperties, computes every reference's digest, hands the
     * SignedInfo canonicalized by its own method to signer and writes its answer, Base64, into
     * SignatureValue.
     */
    public void sign(BaseSigner signer) throws XMLSignatureException {
        getSignedInfo().addReference("#" + getQualifyingProperties().getSignedPropertiesId(), SIGNED_PROPERTIES, null, DigestMethod.SHA_256);
        try {
            org.apache.xml.security.signature.SignedInfo signedInfo =
                    new org.apache.xml.security.signature.XMLSignature(element, "").getSignedInfo();
            for (int i = 0; i < signedInfo.getLength(); i++) {
                signedInfo.item(i).generateDigestValue();
            }
            byte[] value = signer.sign(signedInfo.getCanonicalizedOctetStream());
            child(element, "SignatureValue").setTextContent(Base64.getEncoder().encodeToString(value));
        } catch (XMLSecurityException | IOException | ESYAException e) {
            throw new XMLSignatureException("Can't sign: " + e.getMessage(), e);
        }
    }

    public String getSignatureValueId() {
        return child(element, "SignatureValue").getAttribute("Id");
    }

    /**
     * A new signature in UnsignedSignatureProperties/CounterSignature of this one, whose SignedInfo
     * references this signature's SignatureValue.
     */
    public XMLSignature createCounterSignature() throws XMLSignatureException {
        Element counterSignature = XmlUtil.addChild(getQualifyingProperties().getUnsignedSignatureProperties(), XmlUtil.XADES, "CounterSignature");
        XMLSignature signature = new XMLSignature(context, false);
        counterSignature.appendChild(signature.getElement());
        signature.getSignedInfo().addReference("#" + getSignatureValueId(), COUNTERSIGNED_SIGNATURE, null, DigestMethod.SHA_256);
        return signature;
    }

    /**
     * Checks every reference's digest, the signature value with the KeyInfo certificate, that
     * certificate against the signed SigningCertificate and under the configuration's default
     * policy (now), and each counter-signature.
     */
    public SignatureValidationResult verify() throws XMLSignatureException {
        List<String> failures = new ArrayList<>();
        org.apache.xml.security.signature.XMLSignature signature;
        try {
            signature = new org.apache.xml.security.signature.XMLSignature(element, "");
        } catch (XMLSecurityException e) {
            throw new XMLSignatureException("Can't read the signature: " + e.getMessage(), e);
        }
        org.apache.xml.security.signature.SignedInfo signedInfo = signature.getSignedInfo();
        try {
            signedInfo.verify(false);
            for (int i = 0; i < signedInfo.getLength(); i++) {
                if (!signedInfo.getVerificationResult(i)) {
                    failures.add("Digest does not match for reference URI=\"" + signedInfo.item(i).getURI() + "\"");
                }
            }
        } catch (XMLSecurityException e) {
            failures.add("Can't check the references: " + e.getMessage());
        }

        ECertificate certificate = null;
        Element x509Certificate = child(child(child(element, "KeyInfo"), "X509Data"), "X509Certificate");
        try {
            certificate = new ECertificate(x509Certificate == null ? "" : x509Certificate.getTextContent());
        } catch (ESYAException e) {
            failures.add("No certificate in KeyInfo");
        }
        if (certificate != null) {
            if (!getQualifyingProperties().getSignedSignatureProperties().isSigningCertificate(certificate)) {
                failures.add("Certificate is not the one that SigningCertificate names");
            }
            try {
                SignatureAlgorithm algorithm = signedInfo.getSignatureAlgorithm();
                algorithm.initVerify(certificate.asX509Certificate().getPublicKey());
                algorithm.update(signedInfo.getCanonicalizedOctetStream());
                if (!algorithm.verify(signature.getSignatureValue())) {
                    failures.add("Signature value does not verify with the certificate");
                }
            } catch (XMLSecurityException | IOException e) {
                failures.add("Can't check the signature value: " + e.getMessage());
            }
            String reason = CertificateValidation.validate(
                    context.getConfig().getValidationConfig().getCertValidationPolicies().getDefaultPolicy(), certificate, new Date());
            if (reason != null) {
                failures.add("Certificate is not valid: " + reason);
            }
        }

        List<tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult> counterResults = new ArrayList<>();
        Element properties = XmlUtil.getChild(XmlUtil.getChild(XmlUtil.getChild(child(element, "Object"),
                XmlUtil.XADES, "QualifyingProperties"), XmlUtil.XADES, "UnsignedProperties"), XmlUtil.XADES, "UnsignedSignatureProperties");
        for (Element counterSignature : XmlUtil.getChildren(properties, XmlUtil.XADES, "CounterSignature")) {
            SignatureValidationResult result = new XMLSignature(child(counterSignature, "Signature"), context).verify();
            counterResults.add(result);
            if (result.getType() != ValidationResultType.VALID) {
                failures.add("Counter-signature: " + result.getCheckResult());
            }
        }
        return new SignatureValidationResult(failures.isEmpty() ? ValidationResultType.VALID : ValidationResultType.INVALID,
                failures.isEmpty() ? "Signature is valid" : String.join("\n", failures),
                new CertificateStatusInfo(certificate), counterResults);
    }

    private static Element child(Element parent, String localName) {
        return XmlUtil.getChild(parent, XmlUtil.DS, localName);
    }
}
