/*
 * Stand-in for the signature library's ValidationResultType (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the outcome of a signature validation.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

public enum ValidationResultType {
    VALID, INVALID
}
