/*
 * Stand-in for the commercial ASN.1 runtime's Asn1BerEncodeBuffer (com.objsys.asn1j.runtime), which
 * no registry serves: a BER encoding filled from its end, so that contents are written before the tag
 * and length that go in front of them.
 */
package com.objsys.asn1j.runtime;

import java.util.Arrays;

public class Asn1BerEncodeBuffer {

    private byte[] data = new byte[64];
    private int start = data.length;

    /** Puts the bytes in front of what is written; returns their count. */
    public int copy(byte[] bytes) {
        if (start < bytes.length) {
            int used = data.length - start;
            byte[] grown = new byte[Math.max(2 * data.length, used + bytes.length)];
            System.arraycopy(data, start, grown, grown.length - used, used);
            start = grown.length - used;
            data = grown;
        }
        start -= bytes.length;
        System.arraycopy(bytes, 0, data, start, bytes.length);
        return bytes.length;
    }

    /** Puts the tag and a definite length (X.690 8.1.3) in front of what is written; returns their count. */
    public int encodeTagAndLength(Asn1Tag tag, int length) {
        byte[] lengthOctets;
        if (length < 0x80) {
            lengthOctets = new byte[] { (byte) length };
        } else {
            int n = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            lengthOctets = new byte[n + 1];
            lengthOctets[0] = (byte) (0x80 | n);
            for (int i = n; i > 0; i--, length >>>= 8) {
                lengthOctets[i] = (byte) length;
            }
        }
        return copy(lengthOctets) + copy(new byte[] { (byte) tag.identifier });
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, start, data.length);
    }
}
