/*
 * Stand-in for the signature library's SignatureMethod (tr.gov.norverix.uekae.esya.api), which can't
 * be had: XML signature methods by URI.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

public enum SignatureMethod {
    RSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

    private final String url;

    SignatureMethod(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
