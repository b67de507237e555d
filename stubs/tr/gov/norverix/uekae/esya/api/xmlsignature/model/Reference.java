/*
 * Stand-in for the signature library's XML Reference (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a ds:Reference of a SignedInfo.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model;

import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class Reference {

    private final Element element;

    Reference(Element element) {
        this.element = element;
    }

    /** Puts the transforms first in the reference, in place of any it had. */
    public void setTransforms(Transforms transforms) {
        Element old = XmlUtil.getChild(element, XmlUtil.DS, "Transforms");
        if (old != null) {
            element.removeChild(old);
        }
        element.insertBefore(transforms.getElement(), element.getFirstChild());
    }
}
