/*
 * Checks the BAC key derivation of CommandsV14 and the Crypto primitives against fixed
 * known-answer vectors. It covers the key seed from the three MRZ fields, the encryption and MAC
 * keys built from that seed, 3DES-CBC in both directions with a retail MAC, single-block AES and
 * AES-CBC, and padding that starts with 80 followed by zeros. Every expected value is a fixed hex
 * string, so a change in byte order, key layout or padding shows up as a mismatch.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;

/**
 * Crypto against published vectors: the BAC worked example of ICAO 9303 part 11 (through the key
 * derivation of CommandsV14), FIPS-197 C.3 and NIST SP 800-38A F.2.5/F.2.6.
 */
class CryptoTest {

	/**
	 * Strips spaces so that vectors can be written in 8- or 16-byte groups.
	 */
	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}

	@Test
	void icaoBasicAccessControlExample() {
		// A null transmitter is passed because this test only exercises key derivation; the keys
		// land in the bacKeyENC and bacKeyMAC fields read below.
		CommandsV14 v14 = new CommandsV14(null, Version.V14_UEKAE_NXP);
		byte[] seed = v14.calculateKSeed("L898902C", "690806", "940623");
		assertArrayEquals(hex("239AB9CB282DAF66231DC5A4DF6BFBAE"), seed);
		v14.generateBACKeys(seed);
		// Each 24-byte key repeats its first eight bytes at the end, which is the layout of a
		// two-key triple-DES key.
		assertArrayEquals(hex("AB94FDECF2674FDF B9B391F85D7F76F2 AB94FDECF2674FDF"), v14.bacKeyENC);
		assertArrayEquals(hex("7962D9ECE03D1ACD 4C76089DCE131543 7962D9ECE03D1ACD"), v14.bacKeyMAC);

		byte[] s = hex("781723860C06C226 4608F91988702212 0B795240CB7049B01C19B33E32804F0B");
		// The 32-byte input is two whole DES blocks twice over, and the ciphertext comes back at
		// 32 bytes, so triDesCBC adds no padding here.
		byte[] eIfd = Crypto.triDesCBC(v14.bacKeyENC, s, true);
		assertArrayEquals(hex("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2"), eIfd);
		// The retail MAC over the 32-byte cryptogram is 8 bytes, and decrypting the cryptogram
		// must give back s exactly.
		assertArrayEquals(hex("5F1448EEA8AD90A7"), Crypto.retailMacDes(eIfd, v14.bacKeyMAC));
		assertArrayEquals(s, Crypto.triDesCBC(v14.bacKeyENC, eIfd, false));
	}

	@Test
	void aesVectorsAndPadding() {
		byte[] fipsKey = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
		assertArrayEquals(hex("8ea2b7ca516745bfeafc49904b496089"),
				Crypto.aes(fipsKey, hex("00112233445566778899aabbccddeeff"), true));

		byte[] key = hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4");
		byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
		byte[] plain = hex("6bc1bee22e409f96e93d7e117393172a ae2d8a571e03ac9c9eb76fac45af8e51");
		byte[] cipher = hex("f58c4c04d6e5f1ba779eabfb5f7bfbd6 9cfc4e967edb808d679f777bc6702c7d");
		assertArrayEquals(cipher, Crypto.aesCBC(key, iv, plain, true));
		assertArrayEquals(plain, Crypto.aesCBC(key, iv, cipher, false));

		// A full 16-byte block still gains a whole block of padding, 80 followed by fifteen zeros,
		// to make 32 bytes; unPadData cuts it back to the original 16.
		byte[] padded = Crypto.padData(Arrays.copyOf(plain, 16), 16);
		assertArrayEquals(hex("80000000000000000000000000000000"), Arrays.copyOfRange(padded, 16, 32));
		assertArrayEquals(Arrays.copyOf(plain, 16), Crypto.unPadData(padded));
	}
}
