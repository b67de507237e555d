/*
 * Stand-in for the signature library's ESignatureType (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the CAdES signature types.
 */
package tr.gov.norverix.uekae.esya.api.cmssignature.signature;

public enum ESignatureType {
    TYPE_BES
}
