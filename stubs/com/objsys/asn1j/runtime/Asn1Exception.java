/*
 * Stand-in for the commercial ASN.1 runtime's Asn1Exception (com.objsys.asn1j.runtime), which no
 * registry serves: the error that BER encoding and decoding throw.
 */
package com.objsys.asn1j.runtime;

public class Asn1Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(String message) {
        super(message);
    }
}
