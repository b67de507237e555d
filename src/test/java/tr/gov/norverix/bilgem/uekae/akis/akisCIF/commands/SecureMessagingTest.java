/*
 * Drives the command classes of four card versions through a virtual PC/SC reader and checks that
 * data moves unchanged once secure messaging is on. Files written before or during a session read
 * back equal, PIN errors keep their status words, and signatures match the ones made in plain
 * mode. Each test puts a fresh AkisCard in the reader and takes its commands from CIFFactory, so
 * the class chosen from the ATR is the one the test casts to. Failed key exchanges must throw with
 * 6982 and leave isSecureMessagingActive false.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.Test;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FDB;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileDescriptor;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;
import virtualpcsc.AkisCard;
import virtualpcsc.AkisCardV11;
import virtualpcsc.VirtualTerminal;

/**
 * Secure messaging through the virtual reader: the key exchanges of version 1.0 and 1.1 cards, ICAO
 * BAC on a version 1.4 card, and the AES session of a version 2.0 card. Files read under it give the
 * bytes written.
 */
class SecureMessagingTest {
	/**
	 * Eight zero bytes, the serial given to every card here.
	 */
	private static final byte[] SERIAL = new byte[8];
	/**
	 * FID 0101 of the EF that each test writes and then reads back.
	 */
	private static final byte[] EF = {0x01, 0x01};
	private static final SecureRandom RANDOM = new SecureRandom();

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/**
	 * Empties the reader first so only the new card is present, then connects through the first
	 * terminal of the default TerminalFactory; false leaves off the reconnecting mode that
	 * VirtualCardJobsTest turns on with true.
	 */
	private static AbstractAkisCommands insert(AkisCard card) throws Exception {
		VirtualTerminal.READER.remove();
		VirtualTerminal.READER.insert(card);
		return CIFFactory.getAkisCIFInstance(new CommandTransmitterPCSC(TerminalFactory.getDefault().terminals().list().get(0), false));
	}

	@Test
	void v10AndV11KeyExchangeThenFilesPinAndSignatureUnderSecureMessaging() throws Exception {
		// A raw CREATE FILE whose tag 83 gives FID 0101 and whose tag 81 gives the size.
		byte[] createEF = HexFormat.of().parseHex("00E000000D620B820101830201018102012C"); // 300 bytes
		CommandsV10 v10 = (CommandsV10) insert(new AkisCard(AkisCard.ATR_V10, SERIAL));
		v10.sendCommand(createEF);
		byte[] content = random(300);
		// No select comes before the write, so the data goes to the EF that the CREATE has just
		// made current.
		v10.updateBinaryFile(content);
		v10.activateSecureMsging();
		assertTrue(v10.isSecureMessagingActive);
		v10.selectMF();
		// Reselecting the MF and reading under secure messaging shows the wrapped read returns the
		// 300 bytes written in plain mode.
		assertArrayEquals(content, v10.readFileBySelectingUnderActiveDF(EF));
		// this card has no 80 1F: its status word reaches the caller
		assertEquals(0x6D00, assertThrows(AkisException.class, () -> v10.getPublicExponent((byte) 1)).getErrorCode());
		assertEquals(0x6D00, assertThrows(AkisException.class, () -> v10.getModulus((byte) 1)).getErrorCode());
		v10.sendCommand(HexFormat.of().parseHex("00DB3FFF0B4D09BF8100057F41028204")); // PIN 0 of the MF, 01 02 03 04
		v10.sendCommand(HexFormat.of().parseHex("00DB3FFF0DBF8100097F4106820401020304"));
		byte[] pin = "1234".getBytes();
		// Verified twice: a second VERIFY of the right PIN must also succeed.
		v10.verify(pin, false);
		v10.verify(pin, false);

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		byte[] pkcs15 = {0x50, 0x15}, certificateEF = {0x2F, 0x10}, certificate = random(300), data = random(35);
		// The card holds this private key and certificate; its transport key is what the key
		// exchange checks.
		AkisCardV11 card = new AkisCardV11(SERIAL, "1234", (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate(), certificate);
		CommandsV11 v11 = (CommandsV11) insert(card);
		v11.selectChildDF(pkcs15);
		// Signed in plain mode so the signature made under secure messaging can be compared with
		// it.
		byte[] signature = v11.sign(data, (byte) 1);
		// A transport public key that does not belong to the card makes the exchange fail with
		// 6982 and leaves the flag false.
		PublicKeys.RSAPubKey1024_Akis12 = generator.generateKeyPair().getPublic().getEncoded();
		assertEquals(0x6982, assertThrows(AkisException.class, v11::activateSecureMsging).getErrorCode());
		assertFalse(v11.isSecureMessagingActive);

		// With the card's own transport key the exchange succeeds.
		PublicKeys.RSAPubKey1024_Akis12 = card.getTransportKey();
		v11.activateSecureMsging();
		assertTrue(v11.isSecureMessagingActive);
		v11.selectMF();
		v11.selectChildDF(pkcs15);
		assertArrayEquals(certificate, v11.readFileBySelectingUnderActiveDF(certificateEF));
		v11.updateBinaryFile(content); // its first 196 bytes go with Lc C4
		assertArrayEquals(content, v11.readFileBySelectingUnderActiveDF(certificateEF));
		// A wrong PIN gives 63C2, two tries left, showing that the status word comes through the
		// unwrapping.
		assertEquals(0x63C2, assertThrows(AkisException.class, () -> v11.verify("4321".getBytes(), false)).getErrorCode());
		v11.verify("1234".getBytes(), false);
		// The signature made under secure messaging must be byte-equal to the one made in plain
		// mode.
		assertArrayEquals(signature, v11.sign(data, (byte) 1));
	}

	@Test
	void v14BasicAccessControlThenFileUnderSecureMessaging() throws Exception {
		// The three strings are the document number, birth date and expiry date from which the
		// card derives its BAC keys; activateSecureMsging is given the same values below.
		CommandsV14 commands = (CommandsV14) insert(new AkisCard(AkisCard.ATR_V14, SERIAL, "L898902C", "690806", "940623"));
		commands.selectDFByName(CommandsV14.icaoAID);
		// Creates EF 0102 with SFI 3 under the ICAO application; selecting it afterwards shows
		// that the SFI was stored.
		commands.createBinaryEFbySFI(new byte[] {0x01, 0x02}, (byte) 3, null, null);
		assertEquals(3, commands.selectEFUnderDF(new byte[] {0x01, 0x02}).getSFI());
		// A 32 KB EF (the card's own CREATE, V14 sends no size): its 256-byte answers carry DO87 in
		// the 82 length form, and its 128 reads take the SSC past a low byte of FF.
		commands.sendCommand(HexFormat.of().parseHex("00E000000D620B8201018302010181028000"));
		byte[] content = random(0x8000);
		commands.updateBinaryFile(content);

		// One changed digit of the birth date gives different keys, so authentication fails with
		// 6982.
		AkisException wrongMrz = assertThrows(AkisException.class, () -> commands.activateSecureMsging("L898902C", "690807", "940623"));
		assertEquals(0x6982, wrongMrz.getErrorCode());
		assertFalse(commands.isSecureMessagingActive);

		commands.activateSecureMsging("L898902C", "690806", "940623");
		assertTrue(commands.isSecureMessagingActive);
		commands.selectEFUnderDF(EF);
		byte[] patch = random(124); // 128 bytes padded: DO87 in the 81 length form
		commands.updateBinaryFile(patch);
		// The patch overwrites the start of the 32 KB EF, and the local copy is changed the same
		// way before the full read-back.
		System.arraycopy(patch, 0, content, 0, patch.length);
		assertArrayEquals(content, commands.readFileBySelectingUnderActiveDF(EF));
	}

	@Test
	void v20SessionKeysThenFileUnderSecureMessagingAndBackToPlain() throws Exception {
		AkisCard card = new AkisCard(AkisCard.ATR_V20, SERIAL);
		CommandsV20 commands = (CommandsV20) insert(card);
		commands.selectMF();
		commands.createFile(new FCI(300, new FDB(FileDescriptor.Binary), EF, null, null, (byte) 0, new ARR(false, new byte[] {0x2F, 0x00}, (byte) 1)));
		byte[] content = random(300);
		commands.updateBinaryFile(content);
		// The 256 is the modulus size in bytes, giving a 2048-bit key, which matches the
		// cryptogram size noted below.
		RSAKey key = commands.genKeyPair(256, new byte[] {1, 0, 1}, new ARR(false, new byte[] {0x2F, 0x00}, (byte) 1), (byte) 1);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Exponent 65537 matches the 01 00 01 passed to genKeyPair.
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, key.getModulus()), BigInteger.valueOf(65537))));

		byte[] kIcc = random(32), rIcc = random(8), kIfd = random(32), rIfd = random(8);
		// The card and the library get the same key halves and randoms, so both sides derive
		// matching session keys.
		card.startSecureMessaging(kIcc, rIcc, kIfd, rIfd);
		commands.activateSecureMsgingDeviceAuth(kIcc, rIcc, kIfd, rIfd);
		assertTrue(commands.isSecureMessagingActive);
		commands.selectMF();
		assertArrayEquals(content, commands.readFileBySelectingUnderActiveDF(EF));
		// a 2048-bit cryptogram goes as a chained command
		assertArrayEquals(EF, commands.decrypt(Algorithm.PKCS_1_5, null, (byte) 1, cipher.doFinal(EF)));

		// After deactivation the same read works in plain mode, so no wrapping is left applied.
		commands.deactivateSecureMsging();
		assertFalse(commands.isSecureMessagingActive);
		assertArrayEquals(content, commands.readFileBySelectingUnderActiveDF(EF));
	}
}
