/*
 * Stand-in for the signature library's DigestMethod (tr.gov.norverix.uekae.esya.api), which can't
 * be had: XML digest methods by URI.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

public enum DigestMethod {
    SHA_256("http://www.w3.org/2001/04/xmlenc#sha256");

    private final String url;

    DigestMethod(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
