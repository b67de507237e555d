package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

/**
 * Marks the holders of the card's status word table; CardErrorMessages implements it.
 */
public interface CardErrorCodes
{
}
