/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the secure messaging of the version
 * 1.0 and 1.1 cards. The session key comes from the key exchange (80 86); the bodies are 3DES (ECB,
 * zero padding) under it, by the card library's Crypto.
 */
package virtualpcsc;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.smartcardio.CommandAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;

/**
 * Version 1.0: the host's 8-byte random comes enciphered by the key-generating key, the card
 * answers its own 8-byte random enciphered the same way, and the session key is RIFD | RICC | RIFD.
 * Protected commands (CLA | 04) carry E(86 n data); the card answers as much as fits in Le as
 * E(86 n data), or E(data) for 256 bytes, with the status word outside; an answer without data
 * or an error is the status word alone.
 * <p>
 * Version 1.1: the host's 16-byte random comes enciphered by the card's RSA-1024 transport key
 * (PKCS#1 v1.5; another key gives 6982), the card answers its own 16-byte random in plain, and the
 * session key is their xor K1 K2 K1. Protected commands carry E(86 n data, 96 01 Le); the card
 * answers E([86 n data] 99 02 SW) and the status word, at most 250 data bytes.
 */
class SecureMessagingV1 {
    /** The key-generating key (K1 K2 K1) of a version 1.0 card: 24 zero bytes, as CommandsV10 holds it. */
    private static final byte[] KEY_GENERATING_KEY = new byte[24];

    private final AkisCard card;
    /** The transport key of a version 1.1 card; null on a version 1.0 card. */
    private final KeyPair transportKey;
    private byte[] sessionKey;

    SecureMessagingV1(AkisCard card, KeyPair transportKey) {
        this.card = card;
        this.transportKey = transportKey;
    }

    void reset() {
        sessionKey = null;
    }

    /** EXCHANGE CHALLENGE (80 86 00 00): takes the host's random, answers the card's and starts the session. */
    byte[] exchangeChallenge(CommandAPDU c) {
        sessionKey = null;
        byte[] rIfd;
        byte[] rIcc = new byte[transportKey == null ? 8 : 16];
        card.random.nextBytes(rIcc);
        if (transportKey == null) {
            rIfd = Crypto.triDes(KEY_GENERATING_KEY, c.getData(), false);
            if (rIfd == null || rIfd.length != 8) {
                throw new CardStatus(0x6A80);
            }
            sessionKey = SecureMessaging.concat(SecureMessaging.concat(rIfd, rIcc), rIfd);
            return Crypto.triDes(KEY_GENERATING_KEY, rIcc, true);
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, transportKey.getPrivate());
            rIfd = rsa.doFinal(c.getData());
        } catch (GeneralSecurityException e) {
            throw new CardStatus(0x6982);
        }
        if (rIfd.length != 16) {
            throw new CardStatus(0x6982);
        }
        byte[] k = Conversions.xor(rIfd, rIcc);
        sessionKey = SecureMessaging.concat(k, Arrays.copyOf(k, 8));
        return rIcc;
    }

    /** Deciphers a protected command, has the card run it and enciphers its answer; malformed objects end the session with 6988. */
    byte[] transmit(CommandAPDU c) {
        if (sessionKey == null) {
            throw new CardStatus(0x6882);
        }
        CommandAPDU plain;
        try {
            plain = unwrap(c);
        } catch (RuntimeException e) {
            sessionKey = null;
            throw new CardStatus(0x6988);
        }
        try {
            return wrap(card.process(plain), 0x9000);
        } catch (CardStatus s) {
            return wrap(new byte[0], s.sw);
        }
    }

    private CommandAPDU unwrap(CommandAPDU c) {
        byte[] body = c.getData().length == 0 ? new byte[0] : Crypto.triDes(sessionKey, c.getData(), false);
        byte[] data = new byte[0];
        int ne;
        if (transportKey == null) {
            if (body.length > 0) {
                data = value(body, 0, 0x86);
            }
            // the most data whose answer E(86 n data) fits in Le
            ne = ((c.getNe() == 0 ? 256 : c.getNe()) & ~7) - 2;
        } else {
            ne = 256;
            for (int i = 0; i < body.length && body[i] != 0; i += 2 + (body[i + 1] & 0xFF)) {
                if (body[i] == (byte) 0x86) {
                    data = value(body, i, 0x86);
                } else {
                    byte[] le = value(body, i, 0x96);
                    ne = le[0] == 0 ? 256 : le[0] & 0xFF;
                }
            }
            ne = Math.min(ne, 250);
        }
        return new CommandAPDU(c.getCLA() & ~0x04, c.getINS(), c.getP1(), c.getP2(), data, ne);
    }

    /** The value of the object at i, which must have the given tag and lie inside the body. */
    private static byte[] value(byte[] body, int i, int tag) {
        int end = i + 2 + (body[i + 1] & 0xFF);
        if (body[i] != (byte) tag || end > body.length) {
            throw new IllegalArgumentException("malformed object");
        }
        return Arrays.copyOfRange(body, i + 2, end);
    }

    private byte[] wrap(byte[] data, int sw) {
        byte[] status = {(byte) (sw >> 8), (byte) sw};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (transportKey == null) {
            if (data.length == 0 || sw != 0x9000) {
                return status;
            }
            if (data.length < 256) {
                out.write(0x86);
                out.write(data.length);
            }
            out.writeBytes(data);
        } else {
            if (data.length > 0) {
                out.write(0x86);
                out.write(data.length);
                out.writeBytes(data);
            }
            out.write(0x99);
            out.write(2);
            out.writeBytes(status);
        }
        byte[] body = out.toByteArray();
        return SecureMessaging.concat(Crypto.triDes(sessionKey, Arrays.copyOf(body, (body.length + 7) / 8 * 8), true), status);
    }
}
