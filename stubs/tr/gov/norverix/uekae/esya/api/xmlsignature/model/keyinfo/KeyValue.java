/*
 * Stand-in for the signature library's XML KeyValue (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a ds:KeyValue holding a public key, written by Apache Santuario.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo;

import java.security.PublicKey;

import org.apache.xml.security.Init;
import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;

public class KeyValue {

    private final Element element;

    public KeyValue(Context context, PublicKey publicKey) {
        Init.init();
        element = new org.apache.xml.security.keys.content.KeyValue(context.getDocument(), publicKey).getElement();
    }

    Element getElement() {
        return element;
    }
}
