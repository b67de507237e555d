/*
 * Stand-in for the commercial ASN.1 runtime's Asn1BerDecodeBuffer (com.objsys.asn1j.runtime), which
 * no registry serves: BER bytes read from the front.
 */
package com.objsys.asn1j.runtime;

import java.io.EOFException;
import java.util.Arrays;

public class Asn1BerDecodeBuffer {

    private final byte[] data;
    private int offset;

    public Asn1BerDecodeBuffer(byte[] data) {
        this.data = data;
    }

    /** The count of bytes read so far. */
    public int getByteCount() {
        return offset;
    }

    boolean startsWith(int first, int second) {
        return offset + 1 < data.length && data[offset] == first && data[offset + 1] == second;
    }

    int read() throws EOFException {
        return read(1)[0] & 0xFF;
    }

    byte[] read(int count) throws EOFException {
        if (count > data.length - offset) {
            throw new EOFException("BER data ends " + (count - data.length + offset) + " bytes early");
        }
        offset += count;
        return Arrays.copyOfRange(data, offset - count, offset);
    }

    /**
     * Reads a length (X.690 8.1.3): the definite length, or -1 for the indefinite form.
     */
    int readLength() throws Asn1Exception, EOFException {
        int first = read();
        if (first < 0x80) {
            return first;
        }
        int n = first & 0x7F;
        if (n == 0) {
            return -1;
        }
        if (n > 3) {
            throw new Asn1Exception("length of " + n + " octets");
        }
        int length = 0;
        for (byte b : read(n)) {
            length = (length << 8) | (b & 0xFF);
        }
        return length;
    }
}
