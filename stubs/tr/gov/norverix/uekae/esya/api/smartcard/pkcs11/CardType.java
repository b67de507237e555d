/*
 * Stand-in for the signature library's CardType (tr.gov.norverix.uekae.esya.api), which can't be
 * had: the kinds of smart card that P11SmartCard opens.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

public enum CardType {
    AKIS
}
