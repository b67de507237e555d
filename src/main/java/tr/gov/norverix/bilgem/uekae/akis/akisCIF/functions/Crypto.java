package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block cipher, MAC and hash helpers for secure messaging. The ciphers come from the JDK; none of
 * them pads, so callers pass whole blocks or use padData first.
 */
public class Crypto {

    private static final byte[] ZERO_IV_8 = new byte[8];

    /**
     * 3DES (DESede) in ECB mode.
     *
     * @param key24 24-byte key K1 K2 K3
     * @param data  multiple of 8 bytes
     * @param enc   true to encrypt, false to decrypt
     * @return result, or null if the operation fails (for example a length that is not a multiple of 8)
     */
    public static byte[] triDes(byte[] key24, byte[] data, boolean enc) {
        try {
            return cipher("DESede/ECB/NoPadding", key24, null, data, enc);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 3DES (DESede) in CBC mode with a zero IV, as ICAO BAC uses it.
     *
     * @param key24 24-byte key K1 K2 K3
     * @param data  multiple of 8 bytes
     * @param enc   true to encrypt, false to decrypt
     * @return result
     */
    public static byte[] triDesCBC(byte[] key24, byte[] data, boolean enc) {
        try {
            return cipher("DESede/CBC/NoPadding", key24, ZERO_IV_8, data, enc);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("3DES-CBC failed: " + e);
        }
    }

    /**
     * ISO 9797-1 MAC algorithm 3 (retail MAC) with DES and padding method 2: DES-CBC under K1 over
     * every block, then the last result is decrypted under K2 and encrypted again under K1.
     *
     * @param data  data to MAC, padded here
     * @param key24 key whose first 8 bytes are K1 and next 8 bytes K2
     * @return 8-byte MAC
     */
    public static byte[] retailMacDes(byte[] data, byte[] key24) {
        return retailMac("DES", 8, Arrays.copyOfRange(key24, 0, 8), Arrays.copyOfRange(key24, 8, 16), data);
    }

    /**
     * ISO 9797-1 MAC algorithm 3 with AES-128 and padding method 2, the 16-byte counterpart of
     * retailMacDes.
     *
     * @param data  data to MAC, padded here
     * @param key32 key whose first 16 bytes are K1 and last 16 bytes K2
     * @return 16-byte MAC
     */
    public static byte[] retailMacAes(byte[] data, byte[] key32) {
        return retailMac("AES", 16, Arrays.copyOfRange(key32, 0, 16), Arrays.copyOfRange(key32, 16, 32), data);
    }

    private static byte[] retailMac(String alg, int block, byte[] k1, byte[] k2, byte[] data) {
        try {
            byte[] padded = padData(data, block);
            byte[] chain = cipher(alg + "/CBC/NoPadding", k1, new byte[block], padded, true);
            byte[] last = Arrays.copyOfRange(chain, chain.length - block, chain.length);
            last = cipher(alg + "/ECB/NoPadding", k2, null, last, false);
            return cipher(alg + "/ECB/NoPadding", k1, null, last, true);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("MAC failed: " + e);
        }
    }

    /**
     * Digest of data with the named JDK algorithm, e.g. "SHA-1" or "SHA-256".
     */
    public static byte[] computeHashValue(byte[] data, String alg) {
        try {
            return MessageDigest.getInstance(alg).digest(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Hash failed: " + e);
        }
    }

    /**
     * ISO 9797-1 padding method 2: 80 then zeros up to the next multiple of block. Always adds 1 to
     * block bytes, so 16 bytes padded to 8 become 24.
     */
    public static byte[] padData(byte[] data, int block) {
        byte[] padded = Arrays.copyOf(data, (data.length / block + 1) * block);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    /**
     * Removes ISO 9797-1 method 2 padding: trailing zeros and the 80 before them.
     */
    public static byte[] unPadData(byte[] data) {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0x00) {
            i--;
        }
        if (i < 0 || data[i] != (byte) 0x80) {
            throw new RuntimeException("Invalid padding");
        }
        return Arrays.copyOf(data, i);
    }

    /**
     * AES on one 16-byte block (ECB).
     *
     * @param key32 AES-256 key
     * @param block 16 bytes
     * @param enc   true to encrypt, false to decrypt
     */
    public static byte[] aes(byte[] key32, byte[] block, boolean enc) {
        try {
            return cipher("AES/ECB/NoPadding", key32, null, block, enc);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("AES failed: " + e);
        }
    }

    /**
     * AES in CBC mode.
     *
     * @param key32 AES-256 key
     * @param iv    16-byte IV
     * @param data  multiple of 16 bytes
     * @param enc   true to encrypt, false to decrypt
     */
    public static byte[] aesCBC(byte[] key32, byte[] iv, byte[] data, boolean enc) {
        try {
            return cipher("AES/CBC/NoPadding", key32, iv, data, enc);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("AES-CBC failed: " + e);
        }
    }

    private static byte[] cipher(String transformation, byte[] key, byte[] iv, byte[] data, boolean enc)
            throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(transformation);
        SecretKeySpec k = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
        int mode = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (iv == null) {
            c.init(mode, k);
        } else {
            c.init(mode, k, new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }
}
