/*
 * Stand-in for the signature library's XMLSignatureException (tr.gov.norverix.uekae.esya.api), which can't
 * be had: thrown when an XML signature can't be read, made or checked.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class XMLSignatureException extends ESYAException {
    private static final long serialVersionUID = 1L;

    public XMLSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
