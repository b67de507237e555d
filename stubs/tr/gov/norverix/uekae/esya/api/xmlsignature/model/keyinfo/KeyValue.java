/*
 * Stand-in for the signature library's XML KeyValue (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a ds:KeyValue holding a public key.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo;

import java.security.PublicKey;

import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;

public class KeyValue {

    public KeyValue(Context context, PublicKey publicKey) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
