/*
 * Stand-in for the signature library's XML X509SubjectName (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a ds:X509SubjectName element.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.keyinfo.x509;

import org.w3c.dom.Element;

import tr.gov.norverix.uekae.esya.api.xmlsignature.Context;
import tr.gov.norverix.uekae.esya.api.xmlsignature.util.XmlUtil;

public class X509SubjectName {

    private final Element element;

    public X509SubjectName(Context context, String subjectName) {
        element = context.getDocument().createElementNS(XmlUtil.DS, "ds:X509SubjectName");
        element.setTextContent(subjectName);
    }

    public Element getElement() {
        return element;
    }
}
