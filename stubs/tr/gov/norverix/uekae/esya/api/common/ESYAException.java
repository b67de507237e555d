/*
 * Stand-in for the signature library's ESYAException (tr.gov.norverix.uekae.esya.api), which
 * can't be had: the checked exception that the library's calls throw.
 */
package tr.gov.norverix.uekae.esya.api.common;

public class ESYAException extends Exception {
    private static final long serialVersionUID = 1L;

    public ESYAException(String message) {
        super(message);
    }

    public ESYAException(String message, Throwable cause) {
        super(message, cause);
    }

    public ESYAException(Throwable cause) {
        super(cause);
    }
}
