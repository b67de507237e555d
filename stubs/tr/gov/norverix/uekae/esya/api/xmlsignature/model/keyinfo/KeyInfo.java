/*
 * Stand-in for the signature library's XML KeyInfo (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the ds:KeyInfo of a signature.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo;

import org.w3c.dom.Element;

public class KeyInfo {

    private final Element element;

    public KeyInfo(Element element) {
        this.element = element;
    }

    public void add(KeyValue keyValue) {
        element.appendChild(keyValue.getElement());
    }
}
