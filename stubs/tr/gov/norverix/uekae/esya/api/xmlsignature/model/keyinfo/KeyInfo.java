/*
 * Stand-in for the signature library's XML KeyInfo (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the ds:KeyInfo of a signature.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo;

public class KeyInfo {

    public void add(KeyValue keyValue) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
