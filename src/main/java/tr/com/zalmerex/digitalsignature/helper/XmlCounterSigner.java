/*
 * Adds a counter-signature to the first ds:Signature element of an XML document. sign parses the
 * bytes into a DOM and wraps that element as an XMLSignature. It creates a counter-signature, sets
 * its methods, key info, transforms and signing time, signs it through an XmlFakeSigner and
 * serialises the whole document back to bytes. That signer keeps the bytes the library passes to
 * it. After sign, getFakeSigner().getSignedInfo() yields those bytes, while the document carries
 * the fixed value the signer returned.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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
import tr.gov.norverix.uekae.esya.api.xmlsignature.SignatureMethod;
import tr.gov.norverix.uekae.esya.api.xmlsignature.XMLSignature;
import tr.gov.norverix.uekae.esya.api.xmlsignature.config.Config;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.Transform;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.Transforms;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo.KeyValue;
import tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo.x509.X509SubjectName;
import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class XmlCounterSigner {

    private Config config;
    private X509Certificate cert;
    private XmlFakeSigner fakeSigner;

    public XmlCounterSigner(X509Certificate cert, Config config) {
        this.config = config;
        this.cert = cert;
        this.fakeSigner = new XmlFakeSigner();
    }

    public byte[] sign(byte[] doc) throws Exception {
        PublicKey pk = cert.getPublicKey();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // keep external entities and DTDs out of the parsed document
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document faturaDoc = db.parse(new ByteArrayInputStream(doc));

        Context context = new Context();
        context.setConfig(config);
        context.setDocument(faturaDoc);

        // Matching is by the literal tag name "ds:Signature" anywhere below the root, and only the
        // first match is counter-signed. A signature written with another prefix is not found, and
        // item(0) then yields null.
        Element signatureElement = (Element) faturaDoc.getDocumentElement().
                getElementsByTagName("ds:Signature").item(0);

        XMLSignature signature = new XMLSignature(signatureElement, context);
        XMLSignature counterSignature = signature.createCounterSignature();
        counterSignature.getSignedInfo().setSignatureMethod(SignatureMethod.RSA_SHA256);
        counterSignature.addKeyInfo(new ECertificate(cert.getEncoded()));
        counterSignature.getKeyInfo().add(new KeyValue(context, pk));
        Transforms transforms = new Transforms(context);
        transforms.addTransform(new Transform(context, C14nMethod.INCLUSIVE_WITH_COMMENTS.getURL()));
        // The counter-signature's reference is looked up by the URI of the parent's SignatureValue
        // id. For an id of sv1 the URI is "#sv1". The inclusive-with-comments transform is
        // attached to that reference.
        String signatureValueId = "#" + signature.getSignatureValueId();
        counterSignature.getSignedInfo().getReferenceByURI(signatureValueId).setTransforms(transforms);

        counterSignature.getSignedInfo().setCanonicalizationMethod(C14nMethod.INCLUSIVE_WITH_COMMENTS);
        counterSignature.getQualifyingProperties().getSignedSignatureProperties().setSigningTime(XmlUtil.createDate(new GregorianCalendar()));

        // This lookup runs after addKeyInfo, the only step here that puts certificate data into
        // the counter-signature's key info.
        Element x509Element = (Element) counterSignature.getElement().getElementsByTagName("ds:X509Data").item(0);
        X509SubjectName x509SubjectName = new X509SubjectName(context, new ECertificate(cert.getEncoded()).getSubject().stringValue());
        x509Element.appendChild(x509SubjectName.getElement());

        // Signing comes after every SignedInfo and property change, so the bytes handed to the
        // fake signer reflect the final settings.
        counterSignature.sign(fakeSigner);

        Source source = new DOMSource(faturaDoc);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Unlike XmlSigner, this output leaves out the XML declaration.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        ByteArrayOutputStream resultOs = new ByteArrayOutputStream();
        transformer.transform(source, new StreamResult(resultOs));

        return resultOs.toByteArray();
    }

    public XmlFakeSigner getFakeSigner() {
        return fakeSigner;
    }

}
