/*
 * Checks that CIFFactory picks a command class and version from a card's ATR alone, that FCI and
 * TLV parsing find tags behind long-form lengths and two-byte tags, and that the padding helpers
 * leave long strings alone. The stub transmitter below carries only an ATR and throws on any APDU,
 * so these tests pass only if detection needs nothing but the ATR. Inputs are written as spaced
 * hex and parsed with the spaces stripped.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;

import javax.smartcardio.ATR;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnrecognizedCardException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.TLVParser;

/**
 * Card detection from the ATR, the FCI parsing that every select relies on, and the TLV and padding
 * conversions.
 */
class CIFFactoryTest {

	/** A transmitter that only knows the ATR of its card. */
	static class AtrOnlyTransmitter implements ICommandTransmitter {
		/**
		 * Parsed once in the constructor; atr() returns this same object on every call.
		 */
		private final ATR atr;

		AtrOnlyTransmitter(String atrHex) {
			// Spaces are stripped so the spaced hex of the tests parses; HexFormat throws on an
			// odd digit count or a non-hex character.
			atr = new ATR(HexFormat.of().parseHex(atrHex.replace(" ", "")));
		}

		public ResponseAPDU transmit(CommandAPDU cAPDU) {
			// An APDU sent during detection ends the test with this exception, which is not the
			// UnrecognizedCardException the reject cases expect.
			throw new UnsupportedOperationException();
		}

		public byte[] control(byte[] bytes) {
			throw new UnsupportedOperationException();
		}

		public void closeCardTerminal() {
		}

		public int getCommandBufferSize() {
			return 0;
		}

		public ATR atr() {
			return atr;
		}
	}

	/**
	 * Runs the factory on an ATR alone; the tests compare the class and getVersion() of what it
	 * returns.
	 */
	private static AbstractAkisCommands detect(String atr) throws Exception {
		return CIFFactory.getAkisCIFInstance(new AtrOnlyTransmitter(atr));
	}

	@Test
	void commandClassByAtr() throws Exception {
		AbstractAkisCommands c = detect("3B BA 11 00 81 31 FE 4D 55 45 4B 41 45 20 56 31 2E 30 AE");
		assertEquals(CommandsV10.class, c.getClass());
		assertEquals(Version.V10_UEKAE, c.getVersion());
		// These three ATRs share their first eleven bytes; only the two bytes before the last one
		// differ, and they select V11, V14 or V20.
		c = detect("3B 89 80 01 80 57 55 45 4B 41 45 11 12 83");
		assertEquals(CommandsV11.class, c.getClass());
		assertEquals(Version.V11_UEKAE_INF, c.getVersion());
		c = detect("3B 89 80 01 80 57 55 45 4B 41 45 14 13 87");
		assertEquals(CommandsV14.class, c.getClass());
		assertEquals(Version.V14_UEKAE_NXP, c.getVersion());
		c = detect("3B 89 80 01 80 57 55 45 4B 41 45 20 12 B2");
		assertEquals(CommandsV20.class, c.getClass());
		assertEquals(Version.V2_UEKAE_INF, c.getVersion());
		// version 20 12 in bytes 5 and 4, the top two bits of byte 4 hold the manufacturer
		assertEquals(Version.V2_UEKAE_INF, detect("3B 89 80 01 00 00 00 00 52 20 00 00 00 7A").getVersion());

		// Detection must fail with UnrecognizedCardException, not a parsing error, for an unknown
		// ATR, for a four-byte ATR and for an ATR shaped like the accepted ones whose bytes match
		// no version.
		assertThrows(UnrecognizedCardException.class, () -> detect("3B 8F 80 01 80 4F 0C A0 00 00 03 06 03 00 01 00 00 00 00 6A"));
		assertThrows(UnrecognizedCardException.class, () -> detect("3B 02 14 50"));
		assertThrows(UnrecognizedCardException.class, () -> detect("3B 88 80 01 00 00 00 00 00 00 00 20 29"));
	}

	@Test
	void fciTagsAreFoundPastLongLengthsAndTwoByteTags() {
		// The 6F length 81 97 (151) is in long form, 5F20 is a two-byte tag, and tag 85 holds 130
		// zero bytes behind 81 82, so the tags after it are found only if each value is skipped by
		// its decoded length; 4+133+4+3+4+3 bytes add up to the 151.
		String fci = "6F 81 97  5F20 01 AA  85 81 82 " + HexFormat.of().formatHex(new byte[130])
				+ "  80 02 01 00  82 01 01  83 02 2F 10  88 01 10";
		byte[] data = HexFormat.of().parseHex(fci.replace(" ", ""));
		FCI parsed = new FCI(data);
		// Tag 80 02 01 00 gives a length of 0x0100 = 256, 83 gives the FID, and 88 01 10 gives SFI
		// 2, which is 0x10 shifted right by three.
		assertEquals(256, parsed.getFileLength());
		assertArrayEquals(new byte[] {0x2F, 0x10}, parsed.getFID());
		assertEquals(2, parsed.getSFI());
		assertEquals(130, parsed.getTagValue((byte) 0x85).length);
		// An absent tag gives null rather than an exception, and TLVParser gives null for a null
		// buffer too.
		assertEquals(null, parsed.getTagValue((byte) 0x87));
		assertEquals(null, TLVParser.getTagData(null, (byte) 0x80));
	}

	@Test
	void conversionsDecodeTlvPastOtherTagsAndPadOnlyShortStrings() {
		// Tag 1 has a one-byte length, tag 5 the form 82 00 C8 (200) and tag 6 the form 81 81
		// (129), so tags 5 and 6 are reached only if every earlier value is skipped by its decoded
		// length.
		byte[] tlv = HexFormat.of().parseHex("0102AABB" + "058200C8" + "11".repeat(200) + "068181" + "22".repeat(129));
		assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, Conversions.asn1BerTlvDecoder(tlv, (byte) 1));
		assertArrayEquals(HexFormat.of().parseHex("11".repeat(200)), Conversions.asn1BerTlvDecoder(tlv, (byte) 5));
		assertArrayEquals(HexFormat.of().parseHex("22".repeat(129)), Conversions.asn1BerTlvDecoder(tlv, (byte) 6));
		// A width smaller than the string returns the string unchanged rather than cutting it, on
		// either side.
		assertEquals("12345", Conversions.padLeft("12345", '0', 3));
		assertEquals("12345", Conversions.padRight("12345", ' ', 3));
	}
}
