/*
 * Stand-in for the signature library's XML Reference (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a ds:Reference of a SignedInfo.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model;

public class Reference {

    public void setTransforms(Transforms transforms) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
