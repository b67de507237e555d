/*
 * Stand-in for the signature library's XML Transform (tr.gov.norverix.uekae.esya.api), which can't
 * be had: one ds:Transform, by its algorithm URI.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model;

import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;
import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class Transform {

    private final Element element;

    public Transform(Context context, String algorithm) {
        element = context.getDocument().createElementNS(XmlUtil.DS, "ds:Transform");
        element.setAttributeNS(null, "Algorithm", algorithm);
    }

    Element getElement() {
        return element;
    }
}
