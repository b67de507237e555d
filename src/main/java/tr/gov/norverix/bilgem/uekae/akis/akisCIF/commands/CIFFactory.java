package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.math.BigInteger;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.CardException;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnrecognizedCardException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 * Card Interface Factory - Factory class to get an Akis command interface specific
 * to the card in use. 
 *
 */
public class CIFFactory {
    protected static String V10_ATR = "3BBA11008131FE4D55454B41452056312E30AE";

    static {
        System.out.println("Set property");
        // Disable automatic GET RESPONSE handling of the smartcardio provider
        System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
        // With automatic GET RESPONSE off, 61xx and 6Cxx status words reach the caller instead of
        // being consumed inside the provider.
        System.setProperty("sun.security.smartcardio.t1GetResponse", "false");
    }

    /**
     * Return appropriate command interface object for the card behind the given transmitter
     * @param  transmitter - CommandTransmitter that will be used to communicate with the card
     * @return  Akis interface suitable for the card the CommandTransmitter works with
     */
    public static AbstractAkisCommands getAkisCIFInstance(ICommandTransmitter transmitter)
        throws UnrecognizedCardException, CardException
    {
	/* Two bytes holding the version and chip manufacturer
	 * details of the smart card, taken from its ATR
	 */
	byte[] versionBytes = new byte[2];

	// Get ATR of the card as byte array
	ATR atr = transmitter.atr();

	// Get historical bytes from ATR. Both arrays are read up to fixed offsets (8 and 10), so
	// shorter ones are padded with zeros and a card that matches no layout is unrecognized.
	byte[] hisBytes = Arrays.copyOf(atr.getHistoricalBytes(), Math.max(9, atr.getHistoricalBytes().length));
	byte[] atrBytes = Arrays.copyOf(atr.getBytes(), Math.max(11, atr.getBytes().length));

	// Byte chain "UEKAE" used to identify the card
	byte[] ukiLegacy = { (byte)0x55, (byte)0x45, (byte)0x4b, (byte)0x41, (byte)0x45};

	// Check if first 5 bytes are UEKAE
	if (Arrays.equals(ukiLegacy,
		Arrays.copyOfRange(hisBytes, 0, 5)))
	{
	    if (Arrays.equals(ukiLegacy,
		    Arrays.copyOfRange(hisBytes, 0, 5)))
	    {
		// If so, version number is v1.0 UEKAE
		versionBytes[0] = (byte)0x10;
		// A legacy card is given the version pair 0x10 0x12, read below as 0x1012.
		versionBytes[1] = (byte)0x12;
	    }
	    else
	    {
		throw new UnrecognizedCardException();
	    }
	}
	// Check if version string is in format (0x2012)
	else if ( (hisBytes[7] == 0x20) && (hisBytes[8] == 0x12) )
	{
	    versionBytes[0] = hisBytes[7];
	    versionBytes[1] = hisBytes[8];
	}
	// Check if version string is in format (0x2013)
	else if( (hisBytes[7] == 0x20) && (hisBytes[8] == 0x13) )
	{
		versionBytes[0] = hisBytes[7];
		versionBytes[1] = hisBytes[8];
	}
	// Else, check if version string is in format (0x2000)
	else if (hisBytes[5] == 0x20)
	{
	    // Check if the preceding byte is 0x20 too
	    if (hisBytes[4] == 0x20)
	    {
		versionBytes[0] = 0x20;
		// Example: byte 6 = 0xC2 gives 0x02, so the version is 0x2002.
		versionBytes[1] = (byte)(hisBytes[6] & 0x3f); // mask out the first 2 bits of the second byte
	    }
	    else
	    {
		// Byte 5 is 0x20 here, so this always yields 0x20. The second byte is byte 4 without its
		// first 2 bits, as in the other branches.
		versionBytes[0] = (byte)((hisBytes[5]&0xf0) | ((hisBytes[5]&0x07) <<
				    		(1 + ((hisBytes[6]>>7)&1))) );
		versionBytes[1] = (byte)(hisBytes[4] & 0x3f);
	    }

	}
	else if ((byte)(hisBytes[5]&0xf0) == 0x20)
	{
	    // Keeps the high nibble of byte 5 and shifts its low three bits left by 1, or by 2 when
	    // bit 7 of byte 6 is set. Example: byte 5 = 0x21 with byte 6 = 0x80 gives 0x24, and with
	    // byte 6 = 0x00 it gives 0x22.
	    versionBytes[0] = (byte)((hisBytes[5] & 0xf0) | ((hisBytes[5] & 0x07) << (1 + ((hisBytes[6] >> 7) & 0x01))));
	    // Example: byte 4 = 0x52 gives 0x12.
	    versionBytes[1] = (byte)(hisBytes[4] & 0x3f); // mask out the first 2 bits of the second byte
	}
	// Else, check if the ATR carries the version (0x1413) at offsets 9 and 10
	else if( (atrBytes[9] == 0x14) && atrBytes[10] == 0x13 )
	{
	    versionBytes[0] = atrBytes[9];
	    versionBytes[1] = atrBytes[10];
	}
	else if( (atrBytes[9] == 0x14) && atrBytes[10] == 0x12 )
	{
	    versionBytes[0] = atrBytes[9];
	    versionBytes[1] = atrBytes[10];
	}
	// Historical bytes starting with \x00 or \x80, followed by UEKAE at offset 2
	else if (hisBytes[0] == 0x00 || hisBytes[0] == (byte)0x80)
	{
	    // Skips two leading bytes. UEKAE must sit at historical offsets 2 to 6, and the version
	    // follows at 7 and 8.
	    if (Arrays.equals(ukiLegacy,
		    Arrays.copyOfRange(hisBytes, 2, 7)))
	    {
		// If so, get the version bytes
		versionBytes[0] = hisBytes[7];
		versionBytes[1] = hisBytes[8];
	    }
	    else
	    {
		throw new UnrecognizedCardException();
	    }
	}

        // Determine card's UEKAE software version
        Version mCardVersion = null;

	// If no branch matched, the pair stays 0x00 0x00. BigInteger reads the pair as signed
	// big-endian, e.g. {0x20, 0x12} gives 0x2012, and a first byte of 0x80 or above gives a
	// negative value.
	mCardVersion = Version.getVersion(new BigInteger(versionBytes).intValue());

	// Versions are compared by identity, so getVersion must return the shared constants.
	if (mCardVersion == Version.V10_UEKAE)
	{
	    return new CommandsV10(transmitter, mCardVersion);
	}
	else if(mCardVersion == Version.V11_UEKAE_INF
		|| mCardVersion == Version.V12_UEKAE_INF
		|| mCardVersion == Version.V12_UEKAE_NXP
		|| mCardVersion == Version.V121_UEKAE_INF
		|| mCardVersion == Version.V121_UEKAE_NXP
		|| mCardVersion == Version.V122_UEKAE_INF
		|| mCardVersion == Version.V122_UEKAE_NXP
		|| mCardVersion == Version.V122_UEKAE_UKiS_SMIC
		|| mCardVersion == Version.V122_UEKAE_UKiS_HHNEC
		|| mCardVersion == Version.V12_UEKAE_UKiS
		|| mCardVersion == Version.V121_UEKAE_UKiS
		|| mCardVersion == Version.V121_UEKAE_UKiS_SMIC
		|| mCardVersion == Version.V121_UEKAE_UKIS_HHNEC
		|| mCardVersion == Version.V13_UEKAE_INF)
	{
	    return new CommandsV11(transmitter, mCardVersion);
	}
	else if(mCardVersion == Version.V14_UEKAE_NXP
		|| mCardVersion == Version.V14_UEKAE_INF)
	{
	    return new CommandsV14(transmitter, mCardVersion);
	}
	else if(mCardVersion == Version.V2_UEKAE_NXP
		|| mCardVersion == Version.V2_UEKAE_INF
		|| mCardVersion == Version.V21_UEKAE_NXP
		|| mCardVersion == Version.V21_UEKAE_INF
		|| mCardVersion == Version.V22_UEKAE_NXP
		|| mCardVersion == Version.V22_UEKAE_INF
		|| mCardVersion == Version.V22_UEKAE_UKIS_HHNEC
		|| mCardVersion == Version.V22_UEKAE_UKIS_SMIC)
	{
	    return new CommandsV20(transmitter, mCardVersion);
	}
	else
	{
	    // Also reached by an ATR whose layout was recognised but whose version maps to no command
	    // class.
	    throw new UnrecognizedCardException();
	}
    }
}
