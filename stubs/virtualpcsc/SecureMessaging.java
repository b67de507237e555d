/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the virtual card's secure messaging.
 * ICAO 9303 basic access control (MUTUAL AUTHENTICATE with keys from the MRZ; then 3DES-CBC with a
 * zero IV, DES retail MAC, 8-byte SSC) and the AES session that a version 2.0 card holds after device
 * authentication (AES-256-CBC with IV = AES(K_ENC, SSC), AES retail MAC, 16-byte SSC). The ciphers, MACs and
 * padding are the card library's Crypto.
 */
package virtualpcsc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;

/**
 * Protected commands (CLA bits 0C) carry DO87 (01 and the padded, enciphered data), DO97 (Le) and
 * DO8E (MAC over SSC, the padded header and the DOs before it); the card checks and deciphers them,
 * runs the plain command and answers [DO87] DO99 (status word) DO8E, whole, with the inner status
 * word outside too. The SSC goes up by one before each MAC. A wrong MAC or malformed objects end the
 * session with 6988; without a session protected commands get 6882. Plain commands are answered
 * as ever.
 */
class SecureMessaging {
    /** The ICAO application that BAC selects by name. */
    static final byte[] ICAO_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};

    private final AkisCard card;
    /** BAC key seed of the MRZ, null on a card without one. */
    private byte[] mrzSeed;
    /** Session: AES (version 2.0) or 3DES (BAC), its keys and its send sequence counter (null: none). */
    private boolean aes;
    private byte[] kEnc;
    private byte[] kMac;
    private byte[] ssc;

    SecureMessaging(AkisCard card) {
        this.card = card;
    }

    void reset() {
        ssc = null;
    }

    /** Keeps the BAC key seed: SHA-1 of document number (to 9 with '<'), birth and expiry date, each with its check digit. */
    void setMrz(String documentNumber, String birthDate, String expiryDate) {
        StringBuilder doc = new StringBuilder(documentNumber);
        while (doc.length() < 9) {
            doc.append('<');
        }
        String info = doc.toString() + checkDigit(doc) + birthDate + checkDigit(birthDate) + expiryDate + checkDigit(expiryDate);
        mrzSeed = Arrays.copyOf(Crypto.computeHashValue(info.getBytes(StandardCharsets.US_ASCII), "SHA-1"), 16);
    }

    /** ICAO 9303 check digit: weights 7, 3, 1; digits as such, A-Z as 10-35, '<' as 0. */
    private static int checkDigit(CharSequence s) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'Z' ? c - 'A' + 10 : 0;
            sum += v * weights[i % 3];
        }
        return sum % 10;
    }

    /** The AES session of device authentication: K = K_IFD xor K_ICC, K_ENC/K_MAC = SHA-256(K | 1/2), SSC = R_ICC[0..8] | R_IFD[0..8]. */
    void startAes(byte[] kIcc, byte[] rIcc, byte[] kIfd, byte[] rIfd) {
        byte[] k = Conversions.xor(Arrays.copyOf(kIfd, 32), kIcc);
        aes = true;
        kEnc = Crypto.computeHashValue(concat(k, new byte[] {0, 0, 0, 1}), "SHA-256");
        kMac = Crypto.computeHashValue(concat(k, new byte[] {0, 0, 0, 2}), "SHA-256");
        ssc = concat(Arrays.copyOf(rIcc, 8), Arrays.copyOf(rIfd, 8));
    }

    /** BAC keys of a seed: the first 16 bytes of SHA-1(seed | counter), 1 for K_ENC and 2 for K_MAC (DES ignores parity bits). */
    private void setBacKeys(byte[] seed) {
        aes = false;
        kEnc = Arrays.copyOf(Crypto.computeHashValue(concat(seed, new byte[] {0, 0, 0, 1}), "SHA-1"), 16);
        kMac = Arrays.copyOf(Crypto.computeHashValue(concat(seed, new byte[] {0, 0, 0, 2}), "SHA-1"), 16);
    }

    /**
     * MUTUAL AUTHENTICATE (82), data E_IFD | M_IFD under the MRZ keys, where E_IFD enciphers RND.IFD |
     * RND.ICC | K_IFD. A wrong MAC or challenge answers 6982. Answers E_ICC | M_ICC for RND.ICC | RND.IFD
     * | K_ICC and starts the session: keys of K_IFD xor K_ICC, SSC = RND.ICC[4..8] | RND.IFD[4..8].
     */
    byte[] mutualAuthenticate(CommandAPDU c) {
        byte[] rndIcc = card.challenge;
        card.challenge = null;
        ssc = null;
        if (mrzSeed == null || rndIcc == null || rndIcc.length != 8) {
            throw new CardStatus(0x6985);
        }
        byte[] d = c.getData();
        if (d.length != 40) {
            throw new CardStatus(0x6700);
        }
        setBacKeys(mrzSeed);
        byte[] eIfd = Arrays.copyOf(d, 32);
        byte[] s = crypt(eIfd, new byte[8], false);
        if (!Arrays.equals(mac(eIfd), Arrays.copyOfRange(d, 32, 40)) || !Arrays.equals(rndIcc, Arrays.copyOfRange(s, 8, 16))) {
            throw new CardStatus(0x6982);
        }
        byte[] kIcc = new byte[16];
        card.random.nextBytes(kIcc);
        byte[] eIcc = crypt(concat(concat(rndIcc, Arrays.copyOf(s, 8)), kIcc), new byte[8], true);
        byte[] answer = concat(eIcc, mac(eIcc));
        setBacKeys(Conversions.xor(Arrays.copyOfRange(s, 16, 32), kIcc));
        ssc = concat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(s, 4, 8));
        return answer;
    }

    /** Unwraps a protected command, has the card run it (once its last piece is in, if chained) and wraps its answer. */
    byte[] transmit(CommandAPDU c) {
        if (ssc == null) {
            throw new CardStatus(0x6882);
        }
        CommandAPDU plain;
        try {
            plain = unwrap(c);
        } catch (RuntimeException e) {
            ssc = null;
            throw new CardStatus(0x6988);
        }
        byte[] data;
        int sw = 0x9000;
        try {
            CommandAPDU whole = card.join(plain);
            data = whole == null ? new byte[0] : card.process(whole);
        } catch (CardStatus s) {
            data = new byte[0];
            sw = s.sw;
        }
        return wrap(data, sw);
    }

    private CommandAPDU unwrap(CommandAPDU c) {
        byte[] d = c.getData();
        List<Tlv> objects = Tlv.parse(d);
        byte[] cryptogram = null;
        byte[] mac = null;
        int ne = 0;
        int macked = 0;
        for (Tlv t : objects) {
            if (t.tag == 0x8E) {
                mac = t.value;
                break;
            } else if (t.tag == 0x87 && t.value.length > 1 && t.value[0] == 0x01) {
                cryptogram = Arrays.copyOfRange(t.value, 1, t.value.length);
            } else if (t.tag == 0x97 && t.value.length == 1) {
                ne = t.value[0] == 0 ? 256 : t.value[0] & 0xFF;
            } else {
                throw new CardStatus(0x6988);
            }
            macked += Tlv.encode(t.tag, t.value).length;
        }
        increment();
        byte[] header = pad(new byte[] {(byte) c.getCLA(), (byte) c.getINS(), (byte) c.getP1(), (byte) c.getP2()});
        if (mac == null || !Arrays.equals(mac, mac(concat(concat(ssc, header), Arrays.copyOf(d, macked))))) {
            throw new CardStatus(0x6988);
        }
        byte[] data = cryptogram == null ? new byte[0] : Crypto.unPadData(crypt(cryptogram, iv(), false));
        return new CommandAPDU(c.getCLA() & ~0x0C, c.getINS(), c.getP1(), c.getP2(), data, ne);
    }

    private byte[] wrap(byte[] data, int sw) {
        increment();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.length > 0) {
            out.writeBytes(Tlv.encode(0x87, concat(new byte[] {1}, crypt(pad(data), iv(), true))));
        }
        out.writeBytes(Tlv.encode(0x99, new byte[] {(byte) (sw >> 8), (byte) sw}));
        out.writeBytes(Tlv.encode(0x8E, mac(concat(ssc, out.toByteArray()))));
        out.write(sw >> 8);
        out.write(sw);
        return out.toByteArray();
    }

    /** Adds one to the SSC as a big-endian number. */
    private void increment() {
        int i = ssc.length - 1;
        while (i >= 0 && ++ssc[i] == 0) {
            i--;
        }
    }

    private int block() {
        return aes ? 16 : 8;
    }

    private byte[] iv() {
        return aes ? Crypto.aes(kEnc, ssc, true) : new byte[8];
    }

    /** CBC with the session's data cipher: AES-256, or 3DES with the two-key K_ENC (K1 K2 K1) and a zero IV. */
    private byte[] crypt(byte[] data, byte[] iv, boolean encrypt) {
        return aes ? Crypto.aesCBC(kEnc, iv, data, encrypt) : Crypto.triDesCBC(concat(kEnc, Arrays.copyOf(kEnc, 8)), data, encrypt);
    }

    /** ISO 9797-1 MAC algorithm 3 with padding method 2, keyed by K_MAC: DES or AES-128. */
    private byte[] mac(byte[] data) {
        return aes ? Crypto.retailMacAes(data, kMac) : Crypto.retailMacDes(data, kMac);
    }

    private byte[] pad(byte[] data) {
        return Crypto.padData(data, block());
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
