/*
 * Stand-in for the signature library's XML X509SubjectName (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a ds:X509SubjectName element.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo.x509;

import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;

public class X509SubjectName {

    public X509SubjectName(Context context, String subjectName) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }

    public Element getElement() {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
