/*
 * Stand-in for the signature library's TransformType (tr.gov.norverix.uekae.esya.api), which can't
 * be had: XML transforms by URI.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

public enum TransformType {
    ENVELOPED("http://www.w3.org/2000/09/xmldsig#enveloped-signature");

    private final String url;

    TransformType(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
