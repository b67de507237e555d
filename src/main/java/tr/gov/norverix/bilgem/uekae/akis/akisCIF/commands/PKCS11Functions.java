package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 * Implements a subset of the PKCS#11 functions using low level commands
 * of the Akis Card Interface Framework
 *
 */
public class PKCS11Functions {
    /**
     * Maps a certificate serial number in hex to its position among the certificates read, as
     * filled by getSignatureCertificates.
     */
    protected Hashtable<String, Integer> serialCertID;
    protected Hashtable<String, Integer> serialKeyID;

    protected TerminalFactory terminalFact;
    protected AbstractAkisCommands commands;
    protected ICommandTransmitter card;


    public PKCS11Functions() throws CertificateException {
        serialCertID = new Hashtable<String, Integer>();
        serialKeyID = new Hashtable<String, Integer>();
        // Acquire default terminal factory
        terminalFact = TerminalFactory.getDefault();
    }

    /**
     * C_GetSlotList
     *
     * Get numbers of readers attached to the system. Not part of PKCS#11 per se,
     * but mapped to its C_GetSlotList
     * @return Array of integers representing slot numbers of readers
     * @throws CardException
     *
     */
    public long[] getSlotList() throws CardException {

        long[] result;
        // Slot numbers are list positions plus one, so a slot names the same reader only while
        // this list order holds.
        List<CardTerminal> terminals = terminalFact.terminals().list();
        int numOfReaders = terminals.size();
        result = new long[numOfReaders];

        for (int i = 0; i < numOfReaders; i++)
            result[i] = i+1;        // Slot numbers range from 1 to n

        return result;
    }

    /**
     * Get the readers attached to the system.
     * @return Array of the card terminals
     * @throws CardException
     *
     */
    public CardTerminal[] getTerminalList() throws CardException {

        return terminalFact.terminals().list().toArray(new CardTerminal[0]);
    }

    /**
     * C_OpenSession
     *
     * Open a session on a token present inside a particular slot
     * @param aSlot - Number of the slot containing the token to be accessed
     */
    public void openSession(long aSlot) throws CardException, AkisException, Exception {
        // Get CardTerminal object for the slot
        List<CardTerminal> terminals = terminalFact.terminals().list();
        // Slot 1 is list index 0. Slot 0, or a slot above the reader count, throws
        // IndexOutOfBoundsException.
        CardTerminal theTerminal = terminals.get((int)aSlot-1);

	openSession(new CommandTransmitterPCSC(theTerminal, false));
    }

    public void openSession(ICommandTransmitter transmitter) throws CardException, AkisException, Exception {
	// Set first, so closeSession still works when detection or selection below throws.
	card = transmitter;

	commands = CIFFactory.getAkisCIFInstance(transmitter);
	// Order matters: MF first, then the PKCS-15 DF, which stays the active DF for later reads by
	// FID.
	commands.selectMF(); // Select Master File
	try {
	    commands.selectDFByName("PKCS-15".getBytes("ASCII")); // Select PKCS#15 DF
	} catch (UnsupportedEncodingException e) {
	    // Java always supports ASCII, so this is not expected to run.
	    throw new RuntimeException(e);
	}
    }

    /**
     * C_CloseSession
     *
     * Close current session
     */
    public void closeSession() throws CardException {
	// Throws NullPointerException if no session was ever opened.
	card.closeCardTerminal();
    }

    /**
     * C_Login
     *
     * Login
     */
    public void login(String aPIN) throws CardException, UnsupportedVersionException {
	// The PIN is encoded with the platform default charset.
	commands.verify(aPIN.getBytes(), false);
    }

    /**
     * C_FindObjects signature certificates
     *
     * Find Objects - Mapped to find all signature certificates
     */
    public List<byte[]> getSignatureCertificates() throws CardException, CertificateException {
	// The FID is incremented before each read, so the first file tried is 2F10.
	byte[] certValueFID = { 0x2f, 0x0f };
	byte[] certBytes;
	List<byte[]> signatureCerts;
	signatureCerts = new ArrayList<byte[]>();
	int index = 1;
	int noFile = 0;

	while (true)
	{
	    try
	    {
		certValueFID[1]++;

		certBytes = commands.readFileBySelectingUnderActiveDF(certValueFID);
		// Any file found resets the run of misses.
		noFile = 0;
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// A file that is not a valid certificate aborts the whole scan with CertificateException.
		X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certBytes));
		boolean[] keyUsage = cert.getKeyUsage();
		// Key usage bit 0 is digitalSignature. Certificates without the extension are skipped.
		if (keyUsage != null && keyUsage[0] == true)
		{
		    signatureCerts.add(certBytes);
		    serialCertID.put(Conversions
			    .hexBytetoHexString(cert.getSerialNumber()
				    .toByteArray()), index);
		}
		// Counts only files that parsed, so after a gap in FIDs this index no longer matches the
		// FID suffix.
		index++;
	    } catch (AkisException ex)
	    {

		// Only 6A82 continues or ends the scan. Any other card error propagates.
		if (ex.getErrorCode() != 0x6A82L)
		    throw ex;
		else
		{
		    // Files may be nonsequential, so give up on reading
		    // files under this DF only after three missing files
		    // in a row
		    if (++noFile <= 2)
			continue;
		    break;
		}
	    } // Exception Catch
	} // while (true)

	return signatureCerts;
    }

	// Returns false in case it's an invalid signature.
	private boolean checkSignature(byte[] signature, byte[] data,
			X509Certificate cert, String aDigestAlg) throws Exception {
		// Create signature spec according to the digest algorithm
		String fullAlgorithmName = aDigestAlg.replaceAll("-", "")
				+ "withRSA";
		// A digest name such as "SHA-256" becomes "SHA256withRSA". Only RSA is built here.
		Signature signatureChecker = Signature.getInstance(
				fullAlgorithmName);
		signatureChecker.initVerify(cert);

		signatureChecker.update(data);

		// Returns false for a well-formed but mismatching signature. Malformed signature bytes
		// throw SignatureException instead.
		return signatureChecker.verify(signature);
	}

}
