/*
 * Lists key kinds: private RSA, public RSA, symmetric, PIN, plus UNKNOWN.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public enum KeyType {

    PRIVATE_RSA,
    PUBLIC_RSA,
    SYMMETRIC,
    PIN,
    UNKNOWN
}
