/*
 * Stand-in for the commercial ASN.1 runtime's Asn1Tag (com.objsys.asn1j.runtime), which no registry
 * serves: a BER tag in its one-octet identifier form (X.690 8.1.2, tag numbers below 31).
 */
package com.objsys.asn1j.runtime;

public class Asn1Tag {

    static final int UNIVERSAL = 0x00;
    static final int PRIMITIVE = 0x00;
    static final int CONSTRUCTED = 0x20;

    public static final Asn1Tag SEQUENCE = new Asn1Tag(UNIVERSAL, CONSTRUCTED, 16);

    /** The identifier octet: class (bits 8-7), form (bit 6) and number (bits 5-1). */
    final int identifier;

    Asn1Tag(int tagClass, int form, int number) {
        if (number < 0 || number >= 31) {
            throw new IllegalArgumentException("tag number " + number);
        }
        this.identifier = tagClass | form | number;
    }
}
