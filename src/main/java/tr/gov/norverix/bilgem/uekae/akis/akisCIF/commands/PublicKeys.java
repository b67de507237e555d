package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

/**
 * RSA-1024 transport keys of the card makers (X.509 SubjectPublicKeyInfo DER), with which
 * CommandsV11 opens secure messaging. The keys are not known here, so the arrays are empty: a caller
 * that has its card maker's key sets the field of its card's version (Akis12 for V11 and V12) before
 * activateSecureMsging(). While the field is empty, decideSecureMessageKeyGeneratingKey fails with
 * "X509 Encoding Failed".
 */
public class PublicKeys
{
	public static byte[] RSAPubKey1024_Akis12 = new byte[0];
	public static byte[] RSAPubKey1024_Akis121 = new byte[0];
	public static byte[] RSAPubKey1024_Akis122 = new byte[0];
	public static byte[] RSAPubKey1024_Akis13 = new byte[0];
}
