/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the BER-TLV coding that the virtual
 * card reads and writes.
 */
package virtualpcsc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

/**
 * One BER-TLV element. Tags are kept as ints of their bytes, e.g. 0x7F49 or 0xBFA001. Malformed
 * data ends the command with 6A80.
 */
final class Tlv {
    /** Length of an element in an extended header list (tag 4D) that asks for the whole element. */
    static final int WHOLE = -1;

    final int tag;
    final byte[] value;
    /** Only for header lists: the declared length, or WHOLE. */
    final int length;
    /** Only for header lists: the nested list of a constructed element, or null. */
    final List<Tlv> nested;

    Tlv(int tag, byte[] value) {
        this(tag, value, value.length, null);
    }

    private Tlv(int tag, byte[] value, int length, List<Tlv> nested) {
        this.tag = tag;
        this.value = value;
        this.length = length;
        this.nested = nested;
    }

    static boolean constructed(int tag) {
        int first = tag;
        while (first > 0xFF) {
            first >>>= 8;
        }
        return (first & 0x20) != 0;
    }

    /** Parses data[off..end) as consecutive BER-TLVs that fill it exactly. */
    static List<Tlv> parse(byte[] data, int off, int end) {
        List<Tlv> list = new ArrayList<>();
        int[] pos = {off};
        while (pos[0] < end) {
            int tag = readTag(data, pos, end);
            int len = readLength(data, pos, end);
            if (len == WHOLE || pos[0] + len > end) {
                throw new CardStatus(0x6A80);
            }
            byte[] value = new byte[len];
            System.arraycopy(data, pos[0], value, 0, len);
            pos[0] += len;
            list.add(new Tlv(tag, value));
        }
        return list;
    }

    static List<Tlv> parse(byte[] data) {
        return parse(data, 0, data.length);
    }

    /**
     * Parses an extended header list (ISO 7816-4 tag 4D): tags with lengths but no values. A
     * constructed element is followed by the header list of its content, unless its length is 80,
     * which asks for the whole element.
     */
    static List<Tlv> parseHeaderList(byte[] data, int off, int end) {
        List<Tlv> list = new ArrayList<>();
        int[] pos = {off};
        while (pos[0] < end) {
            int tag = readTag(data, pos, end);
            // A tag that ends the list without a length (as in GENERATE's 4D {BF 90 id}) means the whole element.
            int len = pos[0] < end ? readLength(data, pos, end) : WHOLE;
            List<Tlv> nested = null;
            if (constructed(tag) && len != WHOLE) {
                if (pos[0] + len > end) {
                    throw new CardStatus(0x6A80);
                }
                nested = parseHeaderList(data, pos[0], pos[0] + len);
                pos[0] += len;
            }
            list.add(new Tlv(tag, null, len, nested));
        }
        return list;
    }

    private static int readTag(byte[] data, int[] pos, int end) {
        int tag = data[pos[0]++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int b;
            do {
                if (pos[0] >= end || tag > 0xFFFFFF) {
                    throw new CardStatus(0x6A80);
                }
                b = data[pos[0]++] & 0xFF;
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
        }
        return tag;
    }

    private static int readLength(byte[] data, int[] pos, int end) {
        if (pos[0] >= end) {
            throw new CardStatus(0x6A80);
        }
        int len = data[pos[0]++] & 0xFF;
        if (len == 0x80) {
            return WHOLE;
        }
        if (len > 0x80) {
            int count = len & 0x7F;
            if (count > 2 || pos[0] + count > end) {
                throw new CardStatus(0x6A80);
            }
            len = 0;
            for (int i = 0; i < count; i++) {
                len = (len << 8) | (data[pos[0]++] & 0xFF);
            }
        }
        return len;
    }

    /**
     * Parses SIMPLE-TLV data (ISO 7816-4): one tag byte, then a length byte (or FF and two length
     * bytes). The offset (54) and data (53) objects of the odd file instructions are coded so.
     */
    static List<Tlv> parseSimple(byte[] data) {
        List<Tlv> list = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            if (i + 2 > data.length) {
                throw new CardStatus(0x6A80);
            }
            int tag = data[i] & 0xFF;
            int len = data[i + 1] & 0xFF;
            i += 2;
            if (len == 0xFF) {
                if (i + 2 > data.length) {
                    throw new CardStatus(0x6A80);
                }
                len = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            }
            if (i + len > data.length) {
                throw new CardStatus(0x6A80);
            }
            list.add(new Tlv(tag, java.util.Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        return list;
    }

    static byte[] encode(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((tag >>> shift) != 0 || shift == 0) {
                out.write(tag >>> shift);
            }
        }
        out.writeBytes(Conversions.GetBerLen(value.length));
        out.writeBytes(value);
        return out.toByteArray();
    }

    static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parts.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** The value of the first element with the tag, or null. */
    static byte[] find(List<Tlv> list, int tag) {
        for (Tlv t : list) {
            if (t.tag == tag) {
                return t.value;
            }
        }
        return null;
    }
}
