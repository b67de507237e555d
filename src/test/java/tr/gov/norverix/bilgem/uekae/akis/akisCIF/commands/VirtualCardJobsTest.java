/*
 * Runs the version 2.0 command set end to end against a fresh virtual card inserted before each
 * test. It covers transmitter reconnection, card event listening, file creation and large-offset
 * access, the PIN life cycle, RSA key objects, signing, decryption and challenges, card info with
 * APDU logging, life-cycle changes, and card and terminal authentication. The shared insert helper
 * leaves the MF selected at the start of every test, and sw reads status words from AkisException.
 * Each test keeps a local copy of the expected data next to each card operation, so full reads
 * compare the card against that copy.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2PSSSigner;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FDB;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileDescriptor;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CardEventGenerator;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.SmartCardEventListener;
import virtualpcsc.AkisCard;
import virtualpcsc.VirtualTerminal;

/**
 * The card jobs on a version 2.0 card in the virtual PC/SC reader, through
 * TerminalFactory.getDefault(), CommandTransmitterPCSC and CIFFactory.
 */
class VirtualCardJobsTest {
	/**
	 * The serial the virtual card reports; getSerial and the command log are both checked against
	 * it.
	 */
	private static final byte[] SERIAL = HexFormat.of().parseHex("0011223344556677");
	/**
	 * The single access rule given to every file and object created here.
	 */
	private static final ARR ARR = new ARR(false, new byte[] {0x2F, 0x00}, (byte) 1);

	private AkisCard card;
	private CardTerminal terminal;
	private CommandsV20 commands;

	@BeforeEach
	void newCardInReader() throws Exception {
		insert(new AkisCard(AkisCard.ATR_V20, SERIAL));
	}

	/**
	 * Removes any card in the reader first, then rebinds card, terminal and commands together, so
	 * a test that inserts a differently set-up card replaces all three and again starts with the
	 * MF selected.
	 */
	private void insert(AkisCard newCard) throws Exception {
		VirtualTerminal.READER.remove();
		card = newCard;
		VirtualTerminal.READER.insert(card);
		terminal = TerminalFactory.getDefault().terminals().list().get(0);
		commands = (CommandsV20) CIFFactory.getAkisCIFInstance(new CommandTransmitterPCSC(terminal, false));
		commands.selectMF();
	}

	/**
	 * Valid only for an AkisException; any other exception fails the cast.
	 */
	private static long sw(Exception e) {
		return ((AkisException) e).getErrorCode();
	}

	@Test
	void transmitterReconnectsOnceTheCardIsBack() throws Exception {
		// Shows that the default factory is the virtual provider, so the terminal used here is the
		// virtual reader.
		assertEquals("Virtual", TerminalFactory.getDefault().getType());
		// A transmitter built with true: after the card is pulled and put back, the next select
		// still gets an answer.
		commands = (CommandsV20) CIFFactory.getAkisCIFInstance(new CommandTransmitterPCSC(terminal, true));
		VirtualTerminal.READER.remove();
		VirtualTerminal.READER.insert(card);
		assertArrayEquals(new byte[] {0x3F, 0x00}, commands.selectMF().getFID());
		VirtualTerminal.READER.remove();
		// With no card present, the same call ends in CardException rather than in a status word.
		assertThrows(CardException.class, commands::selectMF);
	}

	@Test
	void listenerHearsRemovalAndInsertion() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		SmartCardEventListener listener = new SmartCardEventListener() {
			public void cardRemoved(CardTerminal t) { events.add("removed " + t.getName()); }
			public void cardAbsent(CardTerminal t) { events.add("absent"); }
			public void cardInserted(CardTerminal t) { events.add("inserted " + t.getName()); }
			public void cardPresent(CardTerminal t) { events.add("present"); }
		};
		SmartCardEventListener once = new SmartCardEventListener() {
			public void cardRemoved(CardTerminal t) { CardEventGenerator.removeEventListener(this); }
			public void cardAbsent(CardTerminal t) { }
			public void cardInserted(CardTerminal t) { }
			public void cardPresent(CardTerminal t) { }
		};
		CardEventGenerator.addEventListener(listener);
		// This listener removes itself inside cardRemoved, changing the list while the generator
		// walks it; the later events reaching listener show that the walk survives the change.
		CardEventGenerator.addEventListener(once); // it leaves while the generator walks the list
		try {
			// the generator's thread has taken its look at the reader once it waits for a change
			for (int i = 0; i < 500 && Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getState() == Thread.State.WAITING
					&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(CardEventGenerator.class.getName()))); i++) {
				Thread.sleep(10);
			}
			// a daemon, so that it does not keep the JVM from exiting
			assertTrue(Thread.getAllStackTraces().entrySet().stream().filter(t -> Arrays.stream(t.getValue())
					.anyMatch(f -> f.getClassName().startsWith(CardEventGenerator.class.getName()))).findFirst().orElseThrow().getKey().isDaemon());
			VirtualTerminal.READER.remove();
			// The removal has to carry the reader's name; any absent event that comes with it is
			// skipped by awaitEvent.
			awaitEvent(events, "removed " + terminal.getName());
			VirtualTerminal.READER.insert(card);
			awaitEvent(events, "inserted " + terminal.getName());
			awaitEvent(events, "present");
		} finally {
			CardEventGenerator.removeEventListener(listener);
		}
	}

	/** Skips other events (absent and present follow each change) until the expected one. */
	private static void awaitEvent(BlockingQueue<String> events, String expected) throws InterruptedException {
		String e;
		do {
			// Each poll waits up to five seconds; a timeout gives null, which ends the loop and
			// makes the assertion fail showing the expected event.
			e = events.poll(5, TimeUnit.SECONDS);
		} while (e != null && !e.equals(expected));
		assertEquals(expected, e);
	}

	@Test
	void filesAreCreatedWrittenReadErasedAndDeleted() throws Exception {
		byte[] name = "PKCS-15".getBytes(StandardCharsets.US_ASCII);
		// The DF becomes current once created, which is why the EF below lands inside it, as the
		// later path 5015 2F10 confirms.
		commands.createFile(new FCI(-1, new FDB(FileDescriptor.DedicatedFile), new byte[] {0x50, 0x15}, name, null, (byte) 0, ARR));
		// SFI 1 is given to 2F10 for the SFI-addressed calls below.
		commands.createFile(new FCI(300, new FDB(FileDescriptor.Binary), new byte[] {0x2F, 0x10}, null, null, (byte) 1, ARR));
		byte[] content = new byte[300];
		// Seeded Random, so the content is the same on every run.
		new java.util.Random(1).nextBytes(content);
		commands.updateBinaryFile(content);
		commands.selectEFUnderDF(new byte[] {0x2F, 0x10});
		assertArrayEquals(content, commands.readBinaryFile(300));
		// SFI 1 addresses 2F10 past offset 255 too
		byte[] tail = Arrays.copyOfRange(content, 20, 36);
		// Writes 16 bytes at offset 280 (280..295), then erases the 4 bytes 290..293 inside that
		// range; the local copy is edited in the same order, so it ends with zeros there.
		commands.updateBinaryFile(tail, 280, (byte) 1);
		System.arraycopy(tail, 0, content, 280, 16);
		commands.eraseBinaryFile(290, 4, (byte) 1);
		Arrays.fill(content, 290, 294, (byte) 0);
		assertArrayEquals(content, commands.readBinaryFile(0, 300, (byte) 1));

		commands.selectMF();
		assertArrayEquals(new byte[] {0x50, 0x15}, commands.selectDFByName(name).getFID());
		assertArrayEquals(content, commands.readFileBySelectingUnderActiveDF(new byte[] {0x2F, 0x10}));
		// Selecting by path from the MF reaches the same EF and reports its 300-byte length.
		assertEquals(300, commands.selectFromMFByPath(new byte[] {0x50, 0x15, 0x2F, 0x10}).getFileLength());

		// A file past 32 KB: the odd instructions (offsets in tag 54) write, erase and read it.
		int size = 0x8010;
		commands.selectParentDF();
		// 0x8010 is 32784 bytes, sixteen past 32 KB, so the last offsets do not fit in 15 bits.
		commands.createFile(new FCI(size, new FDB(FileDescriptor.Binary), new byte[] {0x2F, 0x11}, null, null, (byte) 0, ARR));
		byte[] big = new byte[size];
		Arrays.fill(big, (byte) 0x5A);
		commands.updateBinaryFile(big);
		commands.selectEFUnderDF(new byte[] {0x2F, 0x11});
		// Erases 8 bytes at 0x8000, 4 at 0x8008 through the overload taking a two-byte array
		// (zeros here), and 3 at offset 2; the first two together clear 0x8000..0x800B, matching
		// the fill to 0x800C below.
		commands.eraseBinaryFile(0x8000, 8);
		commands.eraseBinaryFile(0x8008, 4, new byte[2]);
		commands.eraseBinaryFile(2, 3);
		Arrays.fill(big, 0x8000, 0x800C, (byte) 0);
		Arrays.fill(big, 2, 5, (byte) 0);
		// The serial then overwrites 0x8004..0x800B inside the erased range, so only
		// 0x8000..0x8003 stay zero.
		commands.updateBinaryFile(SERIAL, 0x8004);
		System.arraycopy(SERIAL, 0, big, 0x8004, 8);
		assertArrayEquals(big, commands.readBinaryFile(size));
		// The 12-byte read from 0x8002 covers zeros at 0x8002..0x8003, the serial at
		// 0x8004..0x800B and 5A at 0x800C..0x800D.
		assertArrayEquals(Arrays.copyOfRange(big, 0x8002, 0x800E), commands.readBinaryFile(0x8002, 12));

		commands.selectFromMFByPath(new byte[] {0x50, 0x15});
		commands.deleteByFIDUnderDF(new byte[] {0x2F, 0x10}, FileLevel.EF);
		// 6A82 is file not found.
		assertEquals(0x6A82, sw(assertThrows(AkisException.class, () -> commands.selectEFUnderDF(new byte[] {0x2F, 0x10}))));
		// The DF is deleted by its name, after which its path no longer resolves.
		commands.deleteDFByName(name);
		assertEquals(0x6A82, sw(assertThrows(AkisException.class, () -> commands.selectFromMFByPath(new byte[] {0x50, 0x15}))));
	}

	@Test
	void pinIsVerifiedChangedBlockedAndUnblocked() throws Exception {
		// PIN 1 holds 1234 with three tries; PIN 2 holds 99999999 and is used later to unblock PIN
		// 1.
		commands.writePIN(new PIN(new SDOHeader((byte) 1, null, 3, -1, -1, -1, ARR, null, null), (byte) 4, (byte) 8, "1234".getBytes(), null));
		commands.writePIN(new PIN(new SDOHeader((byte) 2, null, 3, -1, -1, -1, ARR, null, null), (byte) 4, (byte) 8, "99999999".getBytes(), null));
		assertEquals(3, commands.readPIN((byte) 1).header.maxTryCount);
		commands.verify((byte) 1, "1234".getBytes(), true);
		// A wrong PIN leaves two of the three tries: 63C2.
		assertEquals(0x63C2, sw(assertThrows(AkisException.class, () -> commands.verify((byte) 1, "0000".getBytes(), true))));
		commands.changeMFPIN((byte) 1, "1234".getBytes(), "4321".getBytes());
		commands.verify((byte) 1, "4321".getBytes(), true);

		// Three wrong tries in a row count 63C2, 63C1 and 63C0, so the earlier correct verify had
		// set the counter back to three.
		assertEquals(0x63C2, sw(assertThrows(AkisException.class, () -> commands.verify((byte) 1, "1234".getBytes(), true))));
		assertEquals(0x63C1, sw(assertThrows(AkisException.class, () -> commands.verify((byte) 1, "1234".getBytes(), true))));
		assertEquals(0x63C0, sw(assertThrows(AkisException.class, () -> commands.verify((byte) 1, "1234".getBytes(), true))));
		// With no tries left, even the right PIN gets 6983.
		assertEquals(0x6983, sw(assertThrows(AkisException.class, () -> commands.verify((byte) 1, "4321".getBytes(), true))));
		// One call unblocks PIN 1 with PIN 2's value and sets it to 5678.
		commands.unlockMFPIN((byte) 2, "99999999".getBytes(), (byte) 1, "5678".getBytes());
		commands.verify((byte) 1, "5678".getBytes(), true);
	}

	private static byte[] unsigned(BigInteger v, int len) {
		// Left-padded with zeros: a CRT component may be a byte shorter than its field.
		byte[] b = v.toByteArray(), out = new byte[len];
		// When toByteArray adds a leading 00 sign byte, n stops at len and the copy starts past
		// that byte; for example, the 129 bytes of a 1024-bit modulus copy their last 128.
		int n = Math.min(len, b.length);
		System.arraycopy(b, b.length - n, out, len - n, n);
		return out;
	}

	/**
	 * Rebuilds a JCA public key from the card key's unsigned modulus and exponent so that standard
	 * ciphers and verifiers can use it.
	 */
	private static PublicKey publicKey(RSAKey key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, key.getModulus()), new BigInteger(1, key.getPublicExponent())));
	}

	@Test
	void keysAreGeneratedWrittenReadAndDeleted() throws Exception {
		// A size of 128 gives a 1024-bit key with exponent 65537, stored as object 1;
		// readPublicKey must return the same modulus.
		RSAKey generated = commands.genKeyPair(128, new byte[] {1, 0, 1}, ARR, (byte) 1);
		RSAKey read = commands.readPublicKey((byte) 1);
		assertArrayEquals(generated.getModulus(), read.getModulus());
		assertEquals(BigInteger.valueOf(65537), new BigInteger(1, read.getPublicExponent()));

		var pair = KeyPairGenerator.getInstance("RSA");
		pair.initialize(1024);
		var kp = pair.generateKeyPair();
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
		// The modulus is padded to 128 bytes and each CRT part to 64, half of that.
		byte[] n = unsigned(k.getModulus(), 128);
		commands.writePublicKey(new RSAKey(new SDOHeader((byte) 2, null, 0, -1, 0, -1, ARR, null, null), n,
				k.getPublicExponent().toByteArray(), null, (byte) 0));
		// This header carries 200 as a usage limit, which is read back below as maxUsageCount.
		commands.writePrivateKey(new RSAKey(new SDOHeader((byte) 2, null, 0, 200, 0, -1, ARR, null, null),
				unsigned(k.getPrimeP(), 64), unsigned(k.getPrimeQ(), 64), unsigned(k.getPrimeExponentP(), 64),
				unsigned(k.getPrimeExponentQ(), 64), unsigned(k.getCrtCoefficient(), 64), n));
		assertEquals(kp.getPublic(), publicKey(commands.readPublicKey((byte) 2)));
		assertEquals(200, commands.readPrivateKey((byte) 2).header.maxUsageCount);
		byte[] data = "written key".getBytes();
		// NONEwithRSA checks a PKCS#1 v1.5 signature over the raw data with no DigestInfo,
		// matching what sign with PKCS_1_5 produced over data that is not a hash.
		Signature verifier = Signature.getInstance("NONEwithRSA");
		verifier.initVerify(kp.getPublic());
		verifier.update(data);
		assertTrue(verifier.verify(commands.sign(Algorithm.PKCS_1_5, null, (byte) 2, data)));

		// Object 2 under 0x90 exists after the writes; deleting it makes the query false, and a
		// second delete returns 6A88.
		assertTrue(commands.queryObject(0x90, (byte) 2));
		commands.deleteKey(0x90, (byte) 2);
		assertFalse(commands.queryObject(0x90, (byte) 2));
		assertEquals(0x6A88, sw(assertThrows(AkisException.class, () -> commands.deleteKey(0x90, (byte) 2))));
	}

	@Test
	void cardSignsDecryptsAndGivesChallenges() throws Exception {
		commands.genKeyPair(128, new byte[] {1, 0, 1}, ARR, (byte) 3);
		PublicKey pub = publicKey(commands.readPublicKey((byte) 3));
		byte[] message = "to be signed".getBytes();
		// The 19-byte SHA-256 DigestInfo prefix followed by 32 hash bytes makes 51 bytes, so the
		// card's PKCS#1 v1.5 signature over it verifies as SHA256withRSA.
		byte[] digestInfo = HexFormat.of().parseHex("3031300d060960864801650304020105000420");
		digestInfo = Arrays.copyOf(digestInfo, 51);
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(message), 0, digestInfo, 19, 32);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pub);
		verifier.update(message);
		assertTrue(verifier.verify(commands.sign(Algorithm.PKCS_1_5, null, (byte) 3, digestInfo)));

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pub);
		assertArrayEquals(message, commands.decrypt(Algorithm.PKCS_1_5, null, (byte) 3, cipher.doFinal(message)));

		// Two 300-byte challenges that differ show the card returns fresh random bytes on each
		// call.
		byte[] challenge = commands.getChallenge(300);
		assertEquals(300, challenge.length);
		assertFalse(Arrays.equals(challenge, commands.getChallenge(300)));
	}

	@Test
	void cardInfoAndCommandLog(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("apdu.log");
		// Logging starts first, so the GET DATA behind getSerial and the PUT DATA below both
		// appear in the file.
		commands.activateCommandLogging(log.toString());
		assertArrayEquals(SERIAL, commands.getSerial());
		assertEquals(LifeCycle.OPERATION, commands.getLifeCycle());
		int free = commands.getEmptyMemory();
		commands.createFile(new FCI(100, new FDB(FileDescriptor.Binary), new byte[] {0x2F, 0x20}, null, null, (byte) 0, ARR));
		// Creating a 100-byte EF lowers the free memory by exactly its size.
		assertEquals(free - 100, commands.getEmptyMemory());
		commands.putData(commands.putDataParam.cardLabel, "my card".getBytes());
		assertArrayEquals("my card".getBytes(), commands.getData(GetDataModes.cardLabel));

		String text = Files.readString(log);
		// The log holds lowercase hex: the 00 CA 01 12 header of the serial read, the serial
		// followed by 9000, and the label PUT DATA with Lc 07 and the 7 bytes of "my card".
		assertTrue(text.contains(" COMMAND: 00ca0112"), text);
		assertTrue(text.contains("RESPONSE: " + HexFormat.of().formatHex(SERIAL) + "9000"), text);
		assertTrue(text.contains(" COMMAND: 00da0106076d792063617264"), text);
	}

	@Test
	void lifeCycleFromActivationToTermination() throws Exception {
		// persoKey and activationKey get different fill bytes, so a key given for the wrong step
		// is refused, as the verifyPerso(initKey) check below shows.
		byte[] initKey = new byte[16], persoKey = new byte[16], activationKey = new byte[32];
		Arrays.fill(persoKey, (byte) 1);
		Arrays.fill(activationKey, (byte) 2);
		// A card still in the activation phase, holding these three keys.
		insert(new AkisCard(AkisCard.ATR_V20, SERIAL, AkisCard.ACTIVATION_PHASE, initKey, persoKey, activationKey));
		assertEquals(LifeCycle.ACTIVATION, commands.getLifeCycle());
		assertArrayEquals(SERIAL, commands.getSerialForActivation());
		byte[] challenge = commands.getChallenge(16);
		// The challenge encrypted under a key other than the activation key is refused with 6982;
		// encrypting it under activationKey activates the card.
		assertEquals(0x6982, sw(assertThrows(AkisException.class, () -> commands.activate(Crypto.aes(new byte[32], challenge, true)))));
		commands.activate(Crypto.aes(activationKey, challenge, true), ActivationType.GEM);
		assertEquals(LifeCycle.OPERATION, commands.getLifeCycle());
		commands.verifyInit(initKey);
		// The init key is refused for perso with 6982, since each step checks its own key.
		assertEquals(0x6982, sw(assertThrows(AkisException.class, () -> commands.verifyPerso(initKey))));
		commands.verifyPerso(persoKey);

		int free = commands.getEmptyMemory();
		commands.createFile(new FCI(100, new FDB(FileDescriptor.Binary), new byte[] {0x2F, 0x20}, null, null, (byte) 0, ARR));
		// Formatting returns the card to INITIALIZATION, gives back the 100 bytes just used and
		// removes 2F20.
		commands.format(new byte[] {0x2F, 0x01});
		assertEquals(LifeCycle.INITIALIZATION, commands.getLifeCycle());
		assertEquals(free, commands.getEmptyMemory());
		assertEquals(0x6A82, sw(assertThrows(AkisException.class, () -> commands.selectEFUnderDF(new byte[] {0x2F, 0x20}))));
		commands.terminateCardUsage();
		assertEquals(LifeCycle.DEATH, commands.getLifeCycle());
		// After termination even selecting the MF gets 6985.
		assertEquals(0x6985, sw(assertThrows(AkisException.class, commands::selectMF)));
	}

	/**
	 * Joins all values, writes a tag above 0xFF as two bytes with the high byte first, then writes
	 * the length bytes from Conversions.GetBerLen for the joined size, and then the values.
	 */
	private static byte[] tlv(int tag, byte[]... values) {
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		Arrays.stream(values).forEach(value::writeBytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		out.write(tag);
		out.writeBytes(Conversions.GetBerLen(value.size()));
		out.writeBytes(value.toByteArray());
		return out.toByteArray();
	}

	/** ISO/IEC 9796-2 with SHA-256, trailer BC: scheme 2 (salt as long as the hash) or scheme 1. */
	private static Signer iso9796(boolean scheme2, boolean signing, BigInteger modulus, BigInteger exponent, byte[] data) {
		Signer s = scheme2 ? new ISO9796d2PSSSigner(new RSAEngine(), new SHA256Digest(), 32, true) : new ISO9796d2Signer(new RSAEngine(), new SHA256Digest(), true);
		// The same key parameters serve signing with the private exponent and verifying with the
		// public one; the boolean chooses which.
		s.init(signing, new RSAKeyParameters(signing, modulus, exponent));
		s.update(data, 0, data.length);
		return s;
	}

	private static byte[] sign(KeyPair pair, byte[] data) throws Exception {
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
		// Scheme 1 with the private exponent, the form checked by verifyCertificate and
		// externalAuthenticate below.
		return iso9796(false, true, k.getModulus(), k.getPrivateExponent(), data).generateSignature();
	}

	@Test
	void cardAuthenticatesItselfAndACertifiedTerminal() throws Exception {
		commands.genKeyPair(128, new byte[] {1, 0, 1}, ARR, (byte) 2);
		RSAPublicKey cardKey = (RSAPublicKey) publicKey(commands.readPublicKey((byte) 2));
		byte[] data = "sixteen bytes!!!".getBytes();
		// The card signs 16 bytes with key 2 under scheme 2, and a Bouncy Castle verifier checks
		// the signature with the card's public key.
		byte[] signature = commands.internalAuthenticate(Algorithm.ISO_9796_2_S_2, Algorithm.SHA_256, (byte) 2, data);
		assertTrue(iso9796(true, false, cardKey.getModulus(), cardKey.getPublicExponent(), data).verifySignature(signature));

		// Public key 1 (a root) certifies the terminal's key; the terminal then signs the card's challenge.
		var generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair root = generator.generateKeyPair(), terminal = generator.generateKeyPair();
		RSAPublicKey rootKey = (RSAPublicKey) root.getPublic(), terminalKey = (RSAPublicKey) terminal.getPublic();
		commands.writePublicKey(new RSAKey(new SDOHeader((byte) 1, null, 0, -1, 0, -1, ARR, null, null), unsigned(rootKey.getModulus(), 128),
				rootKey.getPublicExponent().toByteArray(), null, (byte) 0));
		byte[] holder = "TERMINAL0001".getBytes();
		// The body 7F4E holds the terminal key in 7F49 (modulus under 81, exponent under 82) and
		// the holder in 5F20; the certificate 7F21 is that body plus the root's signature over it
		// in 5F37.
		byte[] body = tlv(0x7F4E, tlv(0x7F49, tlv(0x81, unsigned(terminalKey.getModulus(), 128)), tlv(0x82, terminalKey.getPublicExponent().toByteArray())),
				tlv(0x5F20, holder));
		commands.verifyCertificate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_256, tlv(0x7F21, body, tlv(0x5F37, sign(root, body))));
		byte[] challenge = commands.getChallenge(8);
		// A challenge signed by the root instead of the terminal is refused with 6982, so the card
		// checks against the certified key of that holder.
		assertEquals(0x6982, sw(assertThrows(AkisException.class,
				() -> commands.externalAuthenticate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_256, holder, (byte) 0, sign(root, challenge)))));
		commands.externalAuthenticate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_256, holder, (byte) 0, sign(terminal, challenge));
	}
}
