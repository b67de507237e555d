/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the virtual card's commands on
 * security data objects, PINs and RSA keys (PUT/GET DATA 3FFF, GENERATE, delete object, VERIFY,
 * CHANGE REFERENCE DATA, RESET RETRY COUNTER, MSE SET, PSO, INTERNAL and EXTERNAL AUTHENTICATE).
 * RSA work is done by the JDK (JCA), and by BouncyCastle for the schemes that the JDK lacks
 * (ISO/IEC 9796-2, RSASSA-PSS over a given hash).
 */
package virtualpcsc;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.smartcardio.CommandAPDU;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2PSSSigner;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.crypto.signers.PSSSigner;

/**
 * Objects live in the DF that was current when they were declared. PIN references (P2 of VERIFY,
 * CHANGE and RESET) name a PIN of the current DF when bit 8 is set, else one of the MF. A PIN's
 * header holds its try limit (9A) and the tries left (9B). Access rules are kept, not enforced.
 * Public keys are named in MSE by ID (83 01 id) or by holder reference (83 0C, element 5F20 of
 * the key, or of the last certificate verified); a signature that does not verify answers 6982.
 */
class SecurityCommands {
    private static final int PIN_TEMPLATE = 0x7F41;
    private static final int PRIVATE_TEMPLATE = 0x7F48;
    private static final int PUBLIC_TEMPLATE = 0x7F49;

    private final AkisCard card;
    /** MSE SET data by P1P2, e.g. 41B6 for signing and 41B8 for deciphering. */
    private final Map<Integer, List<Tlv>> environment = new HashMap<>();
    /** Holder reference and public key of the last certificate that VERIFY CERTIFICATE found good. */
    private byte[] certifiedHolder;
    private RSAKeyParameters certifiedKey;

    SecurityCommands(AkisCard card) {
        this.card = card;
    }

    void reset() {
        environment.clear();
        certifiedHolder = null;
        certifiedKey = null;
    }

    private static void requireP1P2(CommandAPDU c, int p1p2) {
        if (((c.getP1() << 8) | c.getP2()) != p1p2) {
            throw new CardStatus(0x6A86);
        }
    }

    /** The one object reference BF type id of a 4D header list, with its nested list. */
    private static Tlv reference(byte[] data) {
        List<Tlv> top = Tlv.parse(data);
        if (top.size() != 1 || top.get(0).tag != 0x4D) {
            throw new CardStatus(0x6A80);
        }
        List<Tlv> list = Tlv.parseHeaderList(top.get(0).value, 0, top.get(0).value.length);
        if (list.size() != 1 || list.get(0).tag >>> 16 != 0xBF) {
            throw new CardStatus(0x6A80);
        }
        return list.get(0);
    }

    private SecurityObject find(CardFile df, int tag) {
        SecurityObject o = df.objects.get(tag & 0xFFFF);
        if (o == null) {
            throw new CardStatus(0x6A88);
        }
        return o;
    }

    /**
     * PUT DATA 3FFF (DB). 4D {BF type id {header list}} declares an object anew, its elements
     * zero-filled to their declared lengths; BF type id {templates} writes element values into it.
     */
    byte[] putData(CommandAPDU c) {
        requireP1P2(c, 0x3FFF);
        if ((c.getData().length > 0 ? c.getData()[0] : 0) == 0x4D) {
            Tlv ref = reference(c.getData());
            SecurityObject o = new SecurityObject((ref.tag >> 8) & 0xFF, ref.tag & 0xFF);
            for (Tlv template : ref.nested == null ? List.<Tlv>of() : ref.nested) {
                for (Tlv e : template.nested == null ? List.<Tlv>of() : template.nested) {
                    if (!Tlv.constructed(e.tag) && e.length > 0) {
                        o.put(template.tag, e.tag, new byte[e.length]);
                    }
                }
            }
            card.currentDF.objects.put(SecurityObject.key(o.type, o.id), o);
            return new byte[0];
        }
        List<Tlv> top = Tlv.parse(c.getData());
        if (top.size() != 1 || top.get(0).tag >>> 16 != 0xBF) {
            throw new CardStatus(0x6A80);
        }
        SecurityObject o = find(card.currentDF, top.get(0).tag);
        for (Tlv template : Tlv.parse(top.get(0).value)) {
            for (Tlv e : Tlv.parse(template.value)) {
                o.put(template.tag, e.tag, e.value);
            }
            if (o.type == SecurityObject.PIN && template.tag == SecurityObject.HEADER && o.get(SecurityObject.HEADER, 0x9A) != null) {
                o.put(SecurityObject.HEADER, 0x9B, o.get(SecurityObject.HEADER, 0x9A).clone());
            }
        }
        return new byte[0];
    }

    /** GET DATA 3FFF (CB) with 4D {BF type id {templates and elements asked for}}. */
    byte[] getData(CommandAPDU c) {
        requireP1P2(c, 0x3FFF);
        Tlv ref = reference(c.getData());
        SecurityObject o = find(card.currentDF, ref.tag);
        return o.read(ref.nested);
    }

    /** Delete object (80 1E 00 00, data BF type id). */
    byte[] deleteObject(CommandAPDU c) {
        byte[] d = c.getData();
        if (d.length != 3 || d[0] != (byte) 0xBF) {
            throw new CardStatus(0x6A80);
        }
        find(card.currentDF, ((d[1] & 0xFF) << 8) | (d[2] & 0xFF));
        card.currentDF.objects.remove(((d[1] & 0xFF) << 8) | (d[2] & 0xFF));
        return new byte[0];
    }

    /**
     * GENERATE ASYMMETRIC KEY PAIR (47), data 4D {BF 90 id}: a key of the modulus length declared
     * in the private object, with the exponent written in public object BF A0 id (else 65537).
     * Answers 7F49 {81 modulus}.
     */
    byte[] generate(CommandAPDU c) {
        requireP1P2(c, 0x0000);
        Tlv ref = reference(c.getData());
        if (((ref.tag >> 8) & 0xFF) != SecurityObject.PRIVATE_RSA) {
            throw new CardStatus(0x6A80);
        }
        SecurityObject pri = find(card.currentDF, ref.tag);
        SecurityObject pub = card.currentDF.objects.get(SecurityObject.key(SecurityObject.PUBLIC_RSA, pri.id));
        byte[] declared = pri.get(PRIVATE_TEMPLATE, 0x81);
        if (declared == null) {
            throw new CardStatus(0x6A80);
        }
        int len = declared.length;
        byte[] eBytes = pub == null ? null : pub.get(PUBLIC_TEMPLATE, 0x82);
        BigInteger e = eBytes == null || new BigInteger(1, eBytes).signum() == 0 ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, eBytes);
        RSAPrivateCrtKey k;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(len * 8, e), card.random);
            k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        } catch (GeneralSecurityException ex) {
            throw new CardStatus(0x6A80);
        }
        byte[] n = unsigned(k.getModulus(), len);
        pri.put(PRIVATE_TEMPLATE, 0x92, unsigned(k.getPrimeP(), len / 2));
        pri.put(PRIVATE_TEMPLATE, 0x93, unsigned(k.getPrimeQ(), len / 2));
        pri.put(PRIVATE_TEMPLATE, 0x94, unsigned(k.getCrtCoefficient(), len / 2));
        pri.put(PRIVATE_TEMPLATE, 0x95, unsigned(k.getPrimeExponentP(), len / 2));
        pri.put(PRIVATE_TEMPLATE, 0x96, unsigned(k.getPrimeExponentQ(), len / 2));
        pri.put(PRIVATE_TEMPLATE, 0x81, n);
        if (pub != null) {
            pub.put(PUBLIC_TEMPLATE, 0x81, n);
            pub.put(PUBLIC_TEMPLATE, 0x82, e.toByteArray());
        }
        return Tlv.encode(PUBLIC_TEMPLATE, Tlv.encode(0x81, n));
    }

    private static byte[] unsigned(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    private SecurityObject pin(int p2) {
        return find((p2 & 0x80) != 0 ? card.currentDF : card.mf, SecurityObject.key(SecurityObject.PIN, p2 & 0x7F));
    }

    /** Checks a PIN against its counter: 63Cx for a wrong PIN with x tries left, 6983 once none are left. */
    private static void check(SecurityObject pin, byte[] given) {
        byte[] limit = pin.get(SecurityObject.HEADER, 0x9A);
        byte[] left = pin.get(SecurityObject.HEADER, 0x9B);
        if (left != null && left[0] == 0) {
            throw new CardStatus(0x6983);
        }
        if (Arrays.equals(given, pin.get(PIN_TEMPLATE, 0x82))) {
            if (limit != null) {
                pin.put(SecurityObject.HEADER, 0x9B, limit.clone());
            }
            return;
        }
        if (left != null) {
            left[0]--;
            throw new CardStatus(0x63C0 | Math.min(left[0], 0x0F));
        }
        throw new CardStatus(0x6300);
    }

    /** VERIFY (20). */
    byte[] verify(CommandAPDU c) {
        check(pin(c.getP2()), c.getData());
        return new byte[0];
    }

    /** CHANGE REFERENCE DATA (24), data old PIN then new PIN. */
    byte[] change(CommandAPDU c) {
        SecurityObject o = pin(c.getP2());
        byte[] d = c.getData();
        int oldLength = o.get(PIN_TEMPLATE, 0x82) == null ? 0 : o.get(PIN_TEMPLATE, 0x82).length;
        if (d.length <= oldLength) {
            throw new CardStatus(0x6700);
        }
        check(o, Arrays.copyOf(d, oldLength));
        o.put(PIN_TEMPLATE, 0x82, Arrays.copyOfRange(d, oldLength, d.length));
        return new byte[0];
    }

    /** RESET RETRY COUNTER (2C): P1 02 with the new PIN, P1 03 without data. */
    byte[] resetRetryCounter(CommandAPDU c) {
        SecurityObject o = pin(c.getP2());
        if (c.getP1() == 0x02) {
            o.put(PIN_TEMPLATE, 0x82, c.getData());
        } else if (c.getP1() != 0x03) {
            throw new CardStatus(0x6A86);
        }
        byte[] limit = o.get(SecurityObject.HEADER, 0x9A);
        if (limit != null) {
            o.put(SecurityObject.HEADER, 0x9B, limit.clone());
        }
        return new byte[0];
    }

    /** MANAGE SECURITY ENVIRONMENT SET (22): kept by P1P2 for the PSO that follows. */
    byte[] mse(CommandAPDU c) {
        if (c.getP1() != 0x41 && c.getP1() != 0x81) {
            throw new CardStatus(0x6A86);
        }
        environment.put((c.getP1() << 8) | c.getP2(), Tlv.parse(c.getData()));
        return new byte[0];
    }

    /** An element of the MSE SET data kept for P1P2, or null. */
    private byte[] setting(int p1p2, int tag) {
        List<Tlv> env = environment.get(p1p2);
        return env == null ? null : Tlv.find(env, tag);
    }

    /**
     * PERFORM SECURITY OPERATION (2A), each with the key set by MSE: 9E9A signs the data as given
     * with PKCS#1 v1.5 (algorithm 82) or, taking it for a hash, with RSASSA-PSS (89 SHA-1, 91
     * SHA-256); 8082 deciphers a PKCS#1 v1.5 (A0) or OAEP (C4 SHA-1, C8 SHA-256) cryptogram; 00AE
     * verifies a certificate. PSS and OAEP use MGF1 with the same hash, PSS a salt as long as it.
     */
    byte[] pso(CommandAPDU c) {
        int p1p2 = (c.getP1() << 8) | c.getP2();
        if (p1p2 == 0x00AE) {
            return verifyCertificate(c);
        }
        if (p1p2 != 0x9E9A && p1p2 != 0x8082) {
            throw new CardStatus(0x6A86);
        }
        byte[] alg = setting(p1p2 == 0x9E9A ? 0x41B6 : 0x41B8, 0x80);
        byte[] keyId = setting(p1p2 == 0x9E9A ? 0x41B6 : 0x41B8, 0x84);
        if (alg == null || keyId == null) {
            throw new CardStatus(0x6985);
        }
        int a = alg[0] & 0xFF;
        if (p1p2 == 0x9E9A ? a != 0x82 && a != 0x89 && a != 0x91 : a != 0xA0 && a != 0xC4 && a != 0xC8) {
            throw new CardStatus(0x6A81);
        }
        try {
            PrivateKey key = privateKey(keyId[0] & 0xFF);
            if (a == 0x82) {
                Signature s = Signature.getInstance("NONEwithRSA");
                s.initSign(key);
                s.update(c.getData());
                return s.sign();
            }
            if (p1p2 == 0x9E9A) {
                return sign(PSSSigner.createRawSigner(new RSAEngine(), digest(a == 0x91)), key, c.getData());
            }
            String hash = a == 0xC8 ? "SHA-256" : "SHA-1";
            Cipher cipher = Cipher.getInstance(a == 0xA0 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    a == 0xA0 ? null : new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
            return cipher.doFinal(c.getData());
        } catch (GeneralSecurityException ex) {
            throw new CardStatus(0x6A80);
        }
    }

    /** INTERNAL AUTHENTICATE (88): signs the data with the private key and the scheme that MSE 41 A4 set. */
    byte[] internalAuthenticate(CommandAPDU c) {
        byte[] alg = setting(0x41A4, 0x80);
        byte[] keyId = setting(0x41A4, 0x84);
        if (alg == null || keyId == null) {
            throw new CardStatus(0x6985);
        }
        try {
            return sign(authentication(alg[0]), privateKey(keyId[0] & 0xFF), c.getData());
        } catch (GeneralSecurityException ex) {
            throw new CardStatus(0x6A80);
        }
    }

    /** Whether MSE 81 A4 has set an environment for EXTERNAL AUTHENTICATE. */
    boolean externalAuthentication() {
        return environment.containsKey(0x81A4);
    }

    /**
     * EXTERNAL AUTHENTICATE (82) under MSE 81 A4: the data must be a signature of the card's last
     * challenge by the scheme and the public key set.
     */
    byte[] externalAuthenticate(CommandAPDU c) {
        byte[] alg = setting(0x81A4, 0x80);
        if (alg == null || card.challenge == null) {
            throw new CardStatus(0x6985);
        }
        verify(authentication(alg[0]), publicKey(setting(0x81A4, 0x83)), card.challenge, c.getData());
        return new byte[0];
    }

    /**
     * PSO VERIFY CERTIFICATE (00AE) under MSE 81 B6: a card-verifiable certificate 7F21 {7F4E body,
     * 5F37 signature}, signed over the body (7F4E with its tag and length) by the scheme set
     * (05 ISO/IEC 9796-2 scheme 1, 06 scheme 2, with 08 SHA-1 or 10 SHA-256) and verified with the
     * public key set. The body's key 7F49 {81 n, 82 e} and holder reference 5F20 are kept.
     */
    private byte[] verifyCertificate(CommandAPDU c) {
        byte[] alg = setting(0x81B6, 0x80);
        if (alg == null) {
            throw new CardStatus(0x6985);
        }
        List<Tlv> cert = Tlv.parse(c.getData());
        List<Tlv> parts = cert.size() == 1 && cert.get(0).tag == 0x7F21 ? Tlv.parse(cert.get(0).value) : List.of();
        byte[] body = Tlv.find(parts, 0x7F4E);
        byte[] signature = Tlv.find(parts, 0x5F37);
        List<Tlv> fields = body == null ? List.of() : Tlv.parse(body);
        byte[] key = Tlv.find(fields, 0x7F49);
        if (key == null || signature == null) {
            throw new CardStatus(0x6A80);
        }
        verify(iso9796((alg[0] & 0x07) == 0x06, (alg[0] & 0x10) != 0), publicKey(setting(0x81B6, 0x83)), Tlv.encode(0x7F4E, body), signature);
        List<Tlv> parameters = Tlv.parse(key);
        certifiedKey = new RSAKeyParameters(false, new BigInteger(1, Tlv.find(parameters, 0x81)), new BigInteger(1, Tlv.find(parameters, 0x82)));
        certifiedHolder = Tlv.find(fields, 0x5F20);
        return new byte[0];
    }

    /** The scheme of an authentication algorithm byte: low bits 9/A ISO/IEC 9796-2 scheme 1, D/E scheme 2, with SHA-1/SHA-256. */
    private static Signer authentication(byte alg) {
        return iso9796((alg & 0x04) != 0, (alg & 0x03) == 0x02);
    }

    /** ISO/IEC 9796-2 signature scheme 1, or scheme 2 with a salt as long as the hash; trailer BC. */
    private static Signer iso9796(boolean scheme2, boolean sha256) {
        Digest d = digest(sha256);
        return scheme2 ? new ISO9796d2PSSSigner(new RSAEngine(), d, d.getDigestSize(), true) : new ISO9796d2Signer(new RSAEngine(), d, true);
    }

    private static Digest digest(boolean sha256) {
        return sha256 ? new SHA256Digest() : new SHA1Digest();
    }

    /** Signs the data with a private key of the card: 6A80 if the scheme cannot sign it. */
    private static byte[] sign(Signer signer, PrivateKey key, byte[] data) {
        RSAPrivateKey k = (RSAPrivateKey) key;
        signer.init(true, new RSAKeyParameters(true, k.getModulus(), k.getPrivateExponent()));
        signer.update(data, 0, data.length);
        try {
            return signer.generateSignature();
        } catch (CryptoException | RuntimeException ex) {
            throw new CardStatus(0x6A80);
        }
    }

    /** Checks a signature of the data: 6982 if it does not verify with the key. */
    private static void verify(Signer signer, RSAKeyParameters key, byte[] data, byte[] signature) {
        signer.init(false, key);
        signer.update(data, 0, data.length);
        boolean good;
        try {
            good = signer.verifySignature(signature);
        } catch (RuntimeException ex) {
            good = false;
        }
        if (!good) {
            throw new CardStatus(0x6982);
        }
    }

    /** The object that matches in the current DF or the nearest DF above it; 6A88 if none does. */
    private SecurityObject nearest(Predicate<SecurityObject> wanted) {
        for (CardFile df = card.currentDF; df != null; df = df.parent) {
            for (SecurityObject o : df.objects.values()) {
                if (wanted.test(o)) {
                    return o;
                }
            }
        }
        throw new CardStatus(0x6A88);
    }

    /**
     * Public key named by MSE tag 83: its ID (one byte) or its holder reference (5F20); the key of
     * the last certificate verified when 83 names that or is absent.
     */
    private RSAKeyParameters publicKey(byte[] ref) {
        if (ref == null || Arrays.equals(ref, certifiedHolder)) {
            if (certifiedKey == null) {
                throw new CardStatus(0x6A88);
            }
            return certifiedKey;
        }
        SecurityObject o = nearest(x -> x.type == SecurityObject.PUBLIC_RSA
                && (ref.length == 1 ? x.id == (ref[0] & 0xFF) : Arrays.equals(ref, x.get(PUBLIC_TEMPLATE, 0x5F20))));
        return new RSAKeyParameters(false, o.number(PUBLIC_TEMPLATE, 0x81), o.number(PUBLIC_TEMPLATE, 0x82));
    }

    /**
     * Private key BF 90 id of the current DF or the nearest DF above it. The private exponent is
     * rebuilt from its CRT parts: d = dP mod (p-1), d = dQ mod (q-1).
     */
    private PrivateKey privateKey(int id) throws GeneralSecurityException {
        SecurityObject o = nearest(x -> x.type == SecurityObject.PRIVATE_RSA && x.id == id);
        BigInteger p = o.number(PRIVATE_TEMPLATE, 0x92);
        BigInteger q = o.number(PRIVATE_TEMPLATE, 0x93);
        BigInteger dP = o.number(PRIVATE_TEMPLATE, 0x95);
        BigInteger dQ = o.number(PRIVATE_TEMPLATE, 0x96);
        BigInteger a = p.subtract(BigInteger.ONE);
        BigInteger b = q.subtract(BigInteger.ONE);
        BigInteger g = a.gcd(b);
        BigInteger bg = b.divide(g);
        BigInteger t = dQ.subtract(dP).divide(g).multiply(a.divide(g).modInverse(bg)).mod(bg);
        BigInteger d = dP.add(a.multiply(t));
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(p.multiply(q), d));
    }
}
