/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the virtual card's commands on
 * security data objects, PINs and RSA keys (PUT/GET DATA 3FFF, GENERATE, delete object, VERIFY,
 * CHANGE REFERENCE DATA, RESET RETRY COUNTER, MSE SET, PSO). RSA work is done by the JDK (JCA).
 */
package virtualpcsc;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.smartcardio.CommandAPDU;

/**
 * Objects live in the DF that was current when they were declared. PIN references (P2 of VERIFY,
 * CHANGE and RESET) name a PIN of the current DF when bit 8 is set, else one of the MF. A PIN's
 * header holds its try limit (9A) and the tries left (9B). Access rules are kept, not enforced.
 */
class SecurityCommands {
    private static final int PIN_TEMPLATE = 0x7F41;
    private static final int PRIVATE_TEMPLATE = 0x7F48;
    private static final int PUBLIC_TEMPLATE = 0x7F49;

    private final AkisCard card;
    /** MSE SET data by P1P2, e.g. 41B6 for signing and 41B8 for deciphering. */
    private final Map<Integer, List<Tlv>> environment = new HashMap<>();

    SecurityCommands(AkisCard card) {
        this.card = card;
    }

    void reset() {
        environment.clear();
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

    /**
     * PERFORM SECURITY OPERATION (2A): 9E9A signs the data as given with PKCS#1 v1.5 (algorithm
     * 82), 8082 deciphers a PKCS#1 v1.5 cryptogram (algorithm A0), each with the key set by MSE.
     */
    byte[] pso(CommandAPDU c) {
        int p1p2 = (c.getP1() << 8) | c.getP2();
        if (p1p2 != 0x9E9A && p1p2 != 0x8082) {
            throw new CardStatus(0x6A86);
        }
        List<Tlv> env = environment.get(p1p2 == 0x9E9A ? 0x41B6 : 0x41B8);
        byte[] alg = env == null ? null : Tlv.find(env, 0x80);
        byte[] keyId = env == null ? null : Tlv.find(env, 0x84);
        if (alg == null || keyId == null) {
            throw new CardStatus(0x6985);
        }
        if ((alg[0] & 0xFF) != (p1p2 == 0x9E9A ? 0x82 : 0xA0)) {
            throw new CardStatus(0x6A81);
        }
        try {
            PrivateKey key = privateKey(keyId[0] & 0xFF);
            if (p1p2 == 0x9E9A) {
                Signature s = Signature.getInstance("NONEwithRSA");
                s.initSign(key);
                s.update(c.getData());
                return s.sign();
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(c.getData());
        } catch (GeneralSecurityException ex) {
            throw new CardStatus(0x6A80);
        }
    }

    /**
     * Private key BF 90 id of the current DF or the nearest DF above it. The private exponent is
     * rebuilt from its CRT parts: d = dP mod (p-1), d = dQ mod (q-1).
     */
    private PrivateKey privateKey(int id) throws GeneralSecurityException {
        for (CardFile df = card.currentDF; df != null; df = df.parent) {
            SecurityObject o = df.objects.get(SecurityObject.key(SecurityObject.PRIVATE_RSA, id));
            if (o != null) {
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
        throw new CardStatus(0x6A88);
    }
}
