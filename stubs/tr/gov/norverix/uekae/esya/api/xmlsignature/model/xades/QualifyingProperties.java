/*
 * Stand-in for the signature library's XAdES QualifyingProperties (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the xades:QualifyingProperties of a signature.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.xades;

import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class QualifyingProperties {

    private final Element element;

    /** Wraps a xades:QualifyingProperties that holds SignedProperties/SignedSignatureProperties. */
    public QualifyingProperties(Element element) {
        this.element = element;
    }

    public SignedSignatureProperties getSignedSignatureProperties() {
        return new SignedSignatureProperties(XmlUtil.getChild(signedProperties(), XmlUtil.XADES, "SignedSignatureProperties"));
    }

    public String getSignedPropertiesId() {
        return signedProperties().getAttribute("Id");
    }

    private Element signedProperties() {
        return XmlUtil.getChild(element, XmlUtil.XADES, "SignedProperties");
    }

    /** UnsignedProperties/UnsignedSignatureProperties, made when missing. */
    public Element getUnsignedSignatureProperties() {
        Element unsigned = XmlUtil.getChild(element, XmlUtil.XADES, "UnsignedProperties");
        if (unsigned == null) {
            unsigned = XmlUtil.addChild(element, XmlUtil.XADES, "UnsignedProperties");
        }
        Element properties = XmlUtil.getChild(unsigned, XmlUtil.XADES, "UnsignedSignatureProperties");
        return properties != null ? properties : XmlUtil.addChild(unsigned, XmlUtil.XADES, "UnsignedSignatureProperties");
    }
}
