/*
 * Stand-in for the signature library's SignatureAlg (tr.gov.norverix.uekae.esya.api), which can't
 * be had: signature algorithms by their library name.
 */
package tr.gov.norverix.uekae.esya.api.crypto.alg;

public enum SignatureAlg {
    RSA_SHA256("RSA-with-SHA256");

    private final String name;

    SignatureAlg(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
