/*
 * Stand-in for the signature library's XML SignedInfo (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the ds:SignedInfo of a signature.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model;

import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.xmlsignature.C14nMethod;
import tr.gov.norverix.uekae.esya.api.xmlsignature.DigestMethod;
import tr.gov.norverix.uekae.esya.api.xmlsignature.SignatureMethod;
import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class SignedInfo {

    private final Element element;

    /** Wraps a ds:SignedInfo that holds ds:CanonicalizationMethod and ds:SignatureMethod. */
    public SignedInfo(Element element) {
        this.element = element;
    }

    public void setSignatureMethod(SignatureMethod signatureMethod) {
        XmlUtil.getChild(element, XmlUtil.DS, "SignatureMethod").setAttributeNS(null, "Algorithm", signatureMethod.getUrl());
    }

    /** Null when the method is none of C14nMethod's. */
    public C14nMethod getCanonicalizationMethod() {
        String algorithm = XmlUtil.getChild(element, XmlUtil.DS, "CanonicalizationMethod").getAttribute("Algorithm");
        for (C14nMethod c14nMethod : C14nMethod.values()) {
            if (c14nMethod.getURL().equals(algorithm)) {
                return c14nMethod;
            }
        }
        return null;
    }

    public void setCanonicalizationMethod(C14nMethod c14nMethod) {
        XmlUtil.getChild(element, XmlUtil.DS, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", c14nMethod.getURL());
    }

    /** Appends a reference with an empty ds:DigestValue, which signing fills. type may be null. */
    public void addReference(String uri, String type, Transforms transforms, DigestMethod digestMethod) {
        Element reference = XmlUtil.addChild(element, XmlUtil.DS, "Reference");
        reference.setAttributeNS(null, "URI", uri);
        if (type != null) {
            reference.setAttributeNS(null, "Type", type);
        }
        XmlUtil.addChild(reference, XmlUtil.DS, "DigestMethod").setAttributeNS(null, "Algorithm", digestMethod.getUrl());
        XmlUtil.addChild(reference, XmlUtil.DS, "DigestValue");
        if (transforms != null) {
            new Reference(reference).setTransforms(transforms);
        }
    }

    /** The first reference whose URI is uri, or null. */
    public Reference getReferenceByURI(String uri) {
        for (Element reference : XmlUtil.getChildren(element, XmlUtil.DS, "Reference")) {
            if (reference.getAttribute("URI").equals(uri)) {
                return new Reference(reference);
            }
        }
        return null;
    }
}
