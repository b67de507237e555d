/*
 * Stand-in for the signature library's C14nMethod (tr.gov.norverix.uekae.esya.api), which can't
 * be had: XML canonicalization methods by URI.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

public enum C14nMethod {
    INCLUSIVE_WITH_COMMENTS("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

    private final String url;

    C14nMethod(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
