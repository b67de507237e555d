/*
 * Stand-in for the signature library's LoginException (tr.gov.norverix.uekae.esya.api), which
 * can't be had: the card refused the PIN given to P11SmartCard.login.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

public class LoginException extends Exception {
    private static final long serialVersionUID = 1L;

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
