/*
 * Stand-in for the commercial ASN.1 runtime's Asn1ConsVioException (com.objsys.asn1j.runtime), which
 * no registry serves: a value outside its type's constraint, with the value that broke it.
 */
package com.objsys.asn1j.runtime;

public class Asn1ConsVioException extends Asn1Exception {

    private static final long serialVersionUID = 1L;

    public Asn1ConsVioException(String message, int value) {
        super(message + ": " + value);
    }
}
