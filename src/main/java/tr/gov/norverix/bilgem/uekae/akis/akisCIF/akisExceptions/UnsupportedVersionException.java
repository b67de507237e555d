/*
 * Checked exception whose getMessage always returns one fixed unsupported-version text.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

public class UnsupportedVersionException extends Exception
{
    @Override
    public String getMessage()
    {
        return "This function is not supported by this version.";
    }
}
