/*
 * Static helpers that convert between byte arrays, hex strings and character strings, plus small
 * encodings used for card data. These cover BER-TLV value lookup, BER length bytes, TLVs with a
 * one-byte length, bit arrays and a one-bit left shift of a byte array. No state is kept. Several
 * helpers chain: asciiStringtoHexString goes through hexBytetoHexString, and
 * hexStringtoAsciiString goes through hexBytetoPrintableString.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

public class Conversions {

    //data conversions
    public static String hexBytetoHexString(byte[] hex) {
        String str = "", part;
        int ipart;
        if (hex == null) {
            return str;
        }
        for (int i = 0; i < hex.length; i++) {
            // Integer.toHexString of a negative byte gives eight digits, for example 0x80 becomes
            // -128 and then "ffffff80". The last two digits are kept, while single digits such as
            // "5" get a leading zero. The output is lowercase, and null input gives "".
            ipart = Integer.valueOf(Byte.toString(hex[i]));
            part = Integer.toHexString(ipart);
            if (part.length() == 1) {
                str = str.concat("0");
                str = str.concat(part);
            } else if (part.length() > 2) {
                part = part.substring(6, 8);
                str = str.concat(part);
            } else {
                str = str.concat(part);
            }
        }
        return str;
    }

    public static String hexBytetoHexString(byte hex) {
        String str, part;
        str = "";
        // Same two-digit, lowercase conversion as the array version, applied to one byte.
        int ipart = Integer.valueOf(Byte.toString(hex));
        part = Integer.toHexString(ipart);
        if (part.length() == 1) {
            str = str.concat("0");
            str = str.concat(part);
        } else if (part.length() > 2) {
            part = part.substring(6, 8);
            str = str.concat(part);
        } else {
            str = str.concat(part);
        }
        return str;
    }

    public static String hexBytetoPrintableString(byte[] hex, boolean setText) {
        String str, part;
        str = "";
        if (hex.length < 0) {
            return null;
        }
        for (int i = 0; i < hex.length; i++) {
            // With setText, the first 0xFF byte ends the string. Otherwise bytes 0x20 to 0x7E
            // appear as themselves and every other byte as '.'.
            if (hex[i] == (byte) 0xff && setText) {
                return str;
            }
            part = ".";
            if (hex[i] > 0x1f && hex[i] < 0x7f) {
                Character ch = new Character((char) hex[i]);
                part = ch.toString();
            }
            str = str.concat(part);

        }
        return str;
    }

    public static String hexBytetoAsciiString(byte[] hex, boolean setText) {
        String str, part;
        str = "";
        if (hex.length < 0) {
            return null;
        }
        for (int i = 0; i < hex.length; i++) {

            part = ".";
            // Each byte is cast straight to char, so negative bytes become chars in the range
            // U+FF80 to U+FFFF rather than '.'.
            Character ch = new Character((char) hex[i]);
            part = ch.toString();
            str = str.concat(part);
        }
        return str;
    }

    public static byte[] hexStringtohexByte(String str) {
        byte[] byt;
        String strpart;
        byt = new byte[str.length() / 2];
        byt[0] = Byte.parseByte("01", 16);
        for (int i = 0; i < str.length() / 2; i++) {
            strpart = str.substring(i * 2, (i * 2) + 2);
            // Byte.parseByte with radix 16 accepts only 00 to 7f, so pairs such as "80" throw
            // NumberFormatException. An odd trailing character is ignored.
            byt[i] = Byte.parseByte(strpart, 16);
        }
        return byt;
    }

    public static String asciiStrtoHexStr_v10PIN(String str) {
        byte[] byt;
        byt = new byte[str.length()];
        byt[0] = Byte.parseByte("01", 16);
        for (int i = 0; i < str.length(); i++) {
            // Subtracting 0x30 turns each digit character into its numeric byte, so "12" becomes
            // bytes 01 02.
            byt[i] = (byte) (str.charAt(i) - 0x30);
        }
        return hexBytetoAsciiString(byt, false);
    }

    public static String hexStringtoAsciiString(String str) {
        byte[] byt;
        String strpart;
        if ("".equals(str)) {
            return "";
        }
        byt = new byte[str.length() / 2];
        for (int i = 0; i < str.length() / 2; i++) {
            strpart = str.substring(i * 2, (i * 2) + 2);
            // Integer.parseInt accepts the full 00 to ff range; the cast then gives, for example,
            // "ff" as -1, which prints as '.'.
            byt[i] = (byte) Integer.parseInt(strpart, 16);
        }
        return hexBytetoPrintableString(byt, false);
    }

    public static String asciiStringtoHexString(String str) {

        byte[] byt;
        if ("".equals(str)) {
            return "";
        }
        byt = new byte[str.length()];
        byt[0] = Byte.parseByte("01", 16);
        for (int i = 0; i < str.length(); i++) {
            // Only the low 8 bits of each char are kept, so "AB" becomes "4142".
            byt[i] = (byte) str.charAt(i);
        }
        return hexBytetoHexString(byt);
    }

    public static String asn1encoder(byte[] tlv) {

        String value;

        if (tlv == null) {
            return null;
        }

        // When the first byte is 0x02, the tag and a one-byte length are dropped and only the
        // value is hex-encoded: 02 02 01 00 gives "0100". Any other first byte hex-encodes the
        // whole array.
        if (tlv[0] != 0x02) {
            value = hexBytetoHexString(tlv);
        } else {
            if (tlv[0] == 0x02) {
                byte[] value1 = new byte[tlv.length - 2];
                System.arraycopy(tlv, 2, value1, 0, (tlv.length - 2));
                value = hexBytetoHexString(value1);
            } else {
                return null;
            }

        }
        return value;
    }

    public static byte[] asn1BerTlvDecoder(byte[] tlv, byte wantedTag) {

        int MSB;
        int LSB;
        int pointer;
        byte tag;
        int length;
        byte[] value = null;
        boolean flag;
        flag = false;
        pointer = 0;

        // Walks top-level entries with single-byte tags and returns the value of the first one
        // whose tag matches. Lengths may be one byte, 81 followed by one byte, or 82 followed by
        // two bytes. For 04 02 AA BB 05 81 01 CC with wantedTag 05, the walk skips to offset 4 and
        // returns {CC}. When no tag matches, the walk runs off the end and throws
        // ArrayIndexOutOfBoundsException.
        while (flag == false) {

            tag = tlv[pointer];
            if (tag == wantedTag) {
                flag = true;
            }
            if ((tlv[(pointer + 1)] == (byte) 0x81) || (tlv[(pointer + 1)] == (byte) 0x82)) {

                if (tlv[(pointer + 1)] == (byte) 0x81) {
                    length = tlv[(pointer + 2)] & 0xFF;
                    if (flag == true) {
                        value = new byte[length];
                        System.arraycopy(tlv, (pointer + 3), value, 0, length);
                        break;
                    } else {
                        pointer = pointer + 3 + length;
                        continue;
                    }

                } else {
                    if (tlv[(pointer + 1)] == (byte) 0x82) {
                        MSB = tlv[(pointer + 2)] & 0xFF;
                        LSB = tlv[(pointer + 3)] & 0xFF;
                        length = (MSB * 256) + LSB;

                        if (flag == true) {
                            value = new byte[length];
                            System.arraycopy(tlv, (pointer + 4), value, 0, length);
                            break;

                        } else {
                            pointer = pointer + 4 + length;
                            continue;
                        }
                    }
                }

            } else {

                length = tlv[(pointer + 1)];
                if (flag == true) {
                    value = new byte[length];
                    System.arraycopy(tlv, (pointer + 2), value, 0, length);
                    break;
                } else {
                    pointer = pointer + 2 + length;
                    continue;
                }
            }
        }
        return value;
    }

    public static String padLeft(String input, char padChar, int len) {
        String output = "";
        // An input already longer than len is returned unchanged, never truncated. padLeft("7",
        // '0', 3) gives "007".
        int padLen = len - input.length();

        if (padLen < 0) {
            padLen = 0;
        }

        for (int k = 0; k < padLen; k++) {
            output = output + padChar;
        }
        output = output + input;
        return output;
    }

    public static String padRight(String input, char padChar, int len) {
        String output = "";

        output = output + input;
        int padLen = len - input.length();
        if (padLen < 0) {
            padLen = 0;
        }

        for (int k = 0; k < padLen; k++) {
            output = output + padChar;
        }
        return output;
    }

    public static byte[] integerToByteArray(int value) {
        // Big-endian order: 0x01020304 gives 01 02 03 04.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] createTLV(byte[] TAG, byte[] data) {
        byte[] tlv = new byte[data.length + TAG.length + 1];
        System.arraycopy(TAG, 0, tlv, 0, TAG.length);
        // The length is stored as one byte with no BER long form, unlike GetBerLen, so only data
        // up to 255 bytes keeps a correct length.
        tlv[TAG.length] = (byte) data.length;
        System.arraycopy(data, 0, tlv, TAG.length + 1, data.length);

        return tlv;
    }

    public static boolean[] byteTobitArray(byte bayt) {
        boolean[] bits = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // bits[0] is the least significant bit, so 0x05 sets bits[0] and bits[2].
            bits[i] = (bayt & (1 << i)) != 0;
        }
        return bits;
    }

    public static byte bitArraytoByte(boolean[] bitArray) {
        byte bayt = 0, inc, i, bit;
        for (i = 0; i < 8; i++) {
            bit = 0;
            if (bitArray[i]) {
                bit = 1;
            }
            // Bit 7 adds 128, which casts to byte -128. The sum therefore still has the right bit
            // pattern, and the array must hold at least 8 entries.
            inc = (byte) (bit * Math.pow(2, i));
            bayt += inc;
        }
        return bayt;

    }

    public static byte[] asciiStringtoHexArray(String str) {
        byte[] byt;
        // An empty string gives null rather than an empty array.
        if ("".equals(str)) {
            return null;
        }
        byt = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            byt[i] = (byte) str.charAt(i);
        }
        return byt;
    }

    public static byte[] xor(byte[] input1, byte[] input2) {
        // The output takes the length of input1, so input2 must be at least that long.
        byte[] out = new byte[input1.length];
        for (int i = 0; i < input1.length; i++) {
            out[i] = (byte) (input1[i] ^ input2[i]);
        }
        return out;
    }

    public static byte[] GetBerLen(int len) {
        byte[] data;
        // Short form below 128, 81 xx below 256, otherwise 82 followed by two bytes: 300 gives 82
        // 01 2C.
        if (len < 128) {
            data = new byte[1];
            data[0] = (byte) len;
            return data;
        } else {
            if (len < 256) {
                data = new byte[2];
                data[0] = (byte) 0x81;
                data[1] = (byte) (len);
                return data;
            } else {
                data = new byte[3];
                data[0] = (byte) 0x82;
                data[1] = (byte) (len >> 8);
                data[2] = (byte) (len);
                return data;
            }
        }
    }

    public static byte[] MultiplyBy2(byte[] veri) {
        int i;
        byte bToCarryOver, bCarriedOver;

        bCarriedOver = 0;
        // Shifts the whole big-endian array left by one bit in place, carrying each byte's top bit
        // into the byte before it. The top bit of the first byte is dropped. For example {01, 80}
        // becomes {03, 00}, and the same array object is returned.
        for (i = veri.length; i > 0; i--) {
            bToCarryOver = ((veri[i - 1] & 0x80) == 0x80) ? (byte) 1 : (byte) 0;

            veri[i - 1] <<= 1;
            veri[i - 1] |= bCarriedOver;

            bCarriedOver = bToCarryOver;
        }
        return veri;
    }
}
