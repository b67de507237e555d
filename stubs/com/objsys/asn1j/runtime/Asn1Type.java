/*
 * Stand-in for the commercial ASN.1 runtime's Asn1Type (com.objsys.asn1j.runtime), which no registry
 * serves: the base of the ASN.1 types.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;

public abstract class Asn1Type implements Serializable {

    private static final long serialVersionUID = 1L;

    private static String key;

    /** Keeps the key that the types hand over; it checks nothing. */
    public static void setKey(String key) {
        Asn1Type.key = key;
    }

    /** Reads the tag, which must be the given one, and the length after it; returns the length (-1: indefinite). */
    public int matchTag(Asn1BerDecodeBuffer buffer, Asn1Tag tag) throws Asn1Exception, IOException {
        int identifier = buffer.read();
        if (identifier != tag.identifier) {
            throw new Asn1Exception(String.format("tag %02X where %02X was expected", identifier, tag.identifier));
        }
        return buffer.readLength();
    }

    /** Writes the value, as varName = value, indented by level. */
    public abstract void print(PrintStream out, String varName, int level);
}
