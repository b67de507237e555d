/*
 * Stand-in for the signature library's XAdES SignedSignatureProperties (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the xades:SignedSignatureProperties of a signature.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.model.xades;

import javax.xml.datatype.XMLGregorianCalendar;

public class SignedSignatureProperties {

    public void setSigningTime(XMLGregorianCalendar signingTime) {
        throw new UnsupportedOperationException("issue 3: XML jobs");
    }
}
