/*
 * Stand-in for the commercial ASN.1 runtime's Asn1BerDecodeContext (com.objsys.asn1j.runtime), which
 * no registry serves: tells a constructed value's decoder when its contents end.
 */
package com.objsys.asn1j.runtime;

import java.io.EOFException;

public class Asn1BerDecodeContext {

    private final Asn1BerDecodeBuffer buffer;
    private final int end;

    /** The contents start at the buffer's place; length -1 is the indefinite form. */
    public Asn1BerDecodeContext(Asn1BerDecodeBuffer buffer, int length) {
        this.buffer = buffer;
        this.end = length < 0 ? -1 : buffer.getByteCount() + length;
    }

    /**
     * True once the contents are read: their length is reached, or (indefinite form) the
     * end-of-contents octets 00 00 come next, which it then reads.
     */
    public boolean expired() throws Asn1Exception, EOFException {
        if (end < 0) {
            if (buffer.startsWith(0, 0)) {
                buffer.read(2);
                return true;
            }
            return false;
        }
        if (buffer.getByteCount() > end) {
            throw new Asn1Exception("an element runs " + (buffer.getByteCount() - end) + " bytes past its container");
        }
        return buffer.getByteCount() == end;
    }
}
