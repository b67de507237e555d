/*
 * Stand-in for the signature library's XML Transforms (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the ds:Transforms of a reference.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model;

import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;

public class Transforms {

    public Transforms(Context context) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public void addTransform(Transform transform) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
