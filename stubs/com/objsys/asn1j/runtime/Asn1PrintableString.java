/*
 * Stand-in for the commercial ASN.1 runtime's Asn1PrintableString (com.objsys.asn1j.runtime), which
 * no registry serves: the PrintableString type (universal tag 19), encoded in the primitive form.
 */
package com.objsys.asn1j.runtime;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class Asn1PrintableString extends Asn1Type {

    private static final long serialVersionUID = 1L;

    private static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.UNIVERSAL, Asn1Tag.PRIMITIVE, 19);

    public String value;

    public Asn1PrintableString() {
    }

    public Asn1PrintableString(String value) {
        this.value = value;
    }

    public int getLength() {
        return value.length();
    }

    /** Puts the value, with its tag and length when explicit, in front of the buffer's bytes; returns their count. */
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        int bytes = buffer.copy(value.getBytes(StandardCharsets.US_ASCII));
        if (explicit) {
            bytes += buffer.encodeTagAndLength(TAG, bytes);
        }
        return bytes;
    }

    /** Reads the value, after its tag and length when explicit, else of the implicit length. */
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength) throws Asn1Exception, IOException {
        int length = explicit ? matchTag(buffer, TAG) : implicitLength;
        if (length < 0) {
            throw new Asn1Exception("indefinite length on a primitive value");
        }
        value = new String(buffer.read(length), StandardCharsets.US_ASCII);
    }

    public boolean equals(Object o) {
        return o instanceof Asn1PrintableString && Objects.equals(value, ((Asn1PrintableString) o).value);
    }

    public int hashCode() {
        return Objects.hashCode(value);
    }

    public void print(PrintStream out, String varName, int level) {
        out.println("    ".repeat(level) + varName + " = \"" + value + "\"");
    }
}
