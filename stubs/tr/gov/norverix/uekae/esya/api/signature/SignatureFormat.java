/*
 * Stand-in for the signature library's SignatureFormat (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the signature formats that SignatureFactory reads.
 */
package tr.gov.norverix.uekae.esya.api.signature;

public enum SignatureFormat {
    PAdES
}
