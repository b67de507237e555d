/*
 * Checked exception whose getMessage always returns one fixed unrecognized-ATR text.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

public class UnrecognizedCardException extends Exception
{
    @Override
    public String getMessage()
    {
	return "Smart Card with unrecognized ATR";
    }
}
