/*
 * Checked exception for expected failures with a readable message; Main prints the message and
 * exits with status 4.
 */
package tr.com.zalmerex.digitalsignature.helper;

public class HelperException extends Exception {
	private static final long serialVersionUID = 1L;

	public HelperException(String message, Throwable t) {
		super(message, t);
	}

	public HelperException(String message) {
		super(message);
	}
}
