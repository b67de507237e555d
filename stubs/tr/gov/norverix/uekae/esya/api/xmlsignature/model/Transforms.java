/*
 * Stand-in for the signature library's XML Transforms (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the ds:Transforms of a reference.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model;

import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;
import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class Transforms {

    private final Element element;

    public Transforms(Context context) {
        element = context.getDocument().createElementNS(XmlUtil.DS, "ds:Transforms");
    }

    public void addTransform(Transform transform) {
        element.appendChild(transform.getElement());
    }

    Element getElement() {
        return element;
    }
}
