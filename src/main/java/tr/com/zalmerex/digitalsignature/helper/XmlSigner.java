/*
 * Creates an enveloped XML signature. sign parses the bytes into a DOM, picks the element to hold
 * the signature and appends a new ds:Signature there. It then adds a whole-document SHA-256
 * reference, RSA-SHA256, key info, subject name, key value and signing time. Finally it signs
 * through an XmlFakeSigner and serialises the document. After sign,
 * getFakeSigner().getSignedInfo() gives the bytes that were passed for signing.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.xmlsignature.C14nMethod;
import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;
import tr.gov.norverix.uekae.esya.api.xmlsignature.DigestMethod;
import tr.gov.norverix.uekae.esya.api.xmlsignature.SignatureMethod;
import tr.gov.norverix.uekae.esya.api.xmlsignature.TransformType;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignature;
import tr.gov.norverix.uekae.esya.api.xmlsignature.config.Config;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.Transform;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.Transforms;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo.KeyValue;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo.x509.X509SubjectName;
import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class XmlSigner {

    private Config config;
    private X509Certificate cert;
    private XmlFakeSigner fakeSigner;

    public XmlSigner(X509Certificate cert, Config config) {
        this.config = config;
        this.cert = cert;
        this.fakeSigner = new XmlFakeSigner();
    }

    public byte[] sign(byte[] doc, String tag) throws Exception {
        PublicKey pk = cert.getPublicKey();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // keep external entities and DTDs out of the parsed document
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document faturaDoc = db.parse(new ByteArrayInputStream(doc));

        Element extContent;
        extContent = faturaDoc.getDocumentElement();
        // With a null or empty tag, the root holds the signature. With a tag name, only the first
        // matching element is used, and if none matches, item(0) yields null.
        if (tag != null && !tag.isEmpty()) {
            extContent = (Element) extContent.getElementsByTagName(tag).item(0);
        }

        Context context = new Context();
        context.setConfig(config);
        context.setDocument(faturaDoc);

        XMLSignature signature = new XMLSignature(context, false);
        // The signature element enters the tree before the reference is added. The enveloped
        // transform below is what keeps it out of the document digest.
        extContent.appendChild(signature.getElement());

        Transforms transforms = new Transforms(context);
        transforms.addTransform(new Transform(context, TransformType.ENVELOPED.getUrl()));
        // The empty URI refers to the whole containing document, and the enveloped transform
        // removes this signature from it before digesting.
        signature.addDocument("", null, transforms, DigestMethod.SHA_256, false);
        signature.getSignedInfo().setSignatureMethod(SignatureMethod.RSA_SHA256);
        signature.addKeyInfo(new ECertificate(cert.getEncoded()));
        signature.getSignedInfo().setCanonicalizationMethod(C14nMethod.INCLUSIVE_WITH_COMMENTS);

        // This lookup runs after addKeyInfo, the step that puts the certificate into the key info,
        // so the subject name lands next to it.
        Element x509Element = (Element) signature.getElement().getElementsByTagName("ds:X509Data").item(0);
        X509SubjectName x509SubjectName = new X509SubjectName(context, new ECertificate(cert.getEncoded()).getSubject().stringValue());
        x509Element.appendChild(x509SubjectName.getElement());

        signature.getKeyInfo().add(new KeyValue(context, pk));

        // All SignedInfo settings and qualifying properties are set before sign, so they are
        // covered by the bytes passed to the fake signer.
        signature.getQualifyingProperties().getSignedSignatureProperties().setSigningTime(XmlUtil.createDate(new GregorianCalendar()));

        signature.sign(fakeSigner);

        // This runs after signing and changes only the timestamp settings of this signer's Config,
        // copying the canonicalization method chosen above.
        context.getConfig().getTimestampConfig().setC14nMethod(signature.getSignedInfo().getCanonicalizationMethod());

        Source source = new DOMSource(faturaDoc);
        // The default transformer keeps the XML declaration, unlike XmlCounterSigner's output.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        ByteArrayOutputStream resultOs = new ByteArrayOutputStream();
        transformer.transform(source, new StreamResult(resultOs));

        return resultOs.toByteArray();
    }

    public XmlFakeSigner getFakeSigner() {
        return fakeSigner;
    }

}
