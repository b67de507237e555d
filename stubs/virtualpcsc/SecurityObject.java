/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): a security data object (SDO) of the
 * virtual card: a PIN, a symmetric key or one half of an RSA key.
 */
package virtualpcsc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Known on the card as BF type id, e.g. BF 90 01 for private RSA key 1. Its data are templates (A0
 * header, 7F41 PIN, 7F48 private or 7F49 public key parts), each holding primitive elements by tag.
 */
final class SecurityObject {
    static final int PIN = 0x81;
    static final int PRIVATE_RSA = 0x90;
    static final int PUBLIC_RSA = 0xA0;
    static final int HEADER = 0xA0;

    final int type;
    final int id;
    final Map<Integer, Map<Integer, byte[]>> templates = new LinkedHashMap<>();

    SecurityObject(int type, int id) {
        this.type = type;
        this.id = id;
    }

    static int key(int type, int id) {
        return (type << 8) | id;
    }

    int tag() {
        return 0xBF0000 | key(type, id);
    }

    byte[] get(int template, int tag) {
        Map<Integer, byte[]> t = templates.get(template);
        return t == null ? null : t.get(tag);
    }

    void put(int template, int tag, byte[] value) {
        templates.computeIfAbsent(template, k -> new LinkedHashMap<>()).put(tag, value);
    }

    BigInteger number(int template, int tag) {
        byte[] v = get(template, tag);
        if (v == null) {
            throw new CardStatus(0x6A88);
        }
        return new BigInteger(1, v);
    }

    int size() {
        int n = 0;
        for (Map<Integer, byte[]> t : templates.values()) {
            for (byte[] v : t.values()) {
                n += v.length;
            }
        }
        return n;
    }

    /**
     * Answers a GET DATA header list: each requested template with the requested elements, or
     * with all of its elements when asked whole (a null list asks for every template whole). An
     * element that the object lacks comes back empty.
     */
    byte[] read(List<Tlv> request) {
        List<byte[]> parts = new ArrayList<>();
        if (request == null) {
            templates.forEach((tag, t) -> parts.add(template(tag, t, null)));
        } else {
            for (Tlv r : request) {
                parts.add(template(r.tag, templates.getOrDefault(r.tag, Map.of()), r.nested));
            }
        }
        return Tlv.encode(tag(), Tlv.concat(parts));
    }

    private static byte[] template(int tag, Map<Integer, byte[]> t, List<Tlv> asked) {
        List<byte[]> elements = new ArrayList<>();
        if (asked == null) {
            t.forEach((e, v) -> elements.add(Tlv.encode(e, v)));
        } else {
            for (Tlv e : asked) {
                elements.add(Tlv.encode(e.tag, t.getOrDefault(e.tag, new byte[0])));
            }
        }
        return Tlv.encode(tag, Tlv.concat(elements));
    }
}
