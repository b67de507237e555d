/*
 * Stand-in for the signature library's XML Transform (tr.gov.norverix.uekae.esya.api), which can't
 * be had: one ds:Transform, by its algorithm URI.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model;

import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;

public class Transform {

    public Transform(Context context, String algorithm) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
