package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

/**
 * Reads BER-TLV data such as an FCI.
 */
public class TLVParser {

    /**
     * Returns the value of the first top-level TLV whose tag is the given one-byte tag. Multi-byte
     * tags and lengths in 81 or 82 form are stepped over. Returns null for null input, a missing
     * tag or data that ends inside a TLV.
     *
     * @param tlv BER-TLV data, for example the content of tag 6F of an FCI
     * @param tag one-byte tag to look for
     * @return value of the tag, or null
     */
    public static byte[] getTagData(byte[] tlv, byte tag) {
        if (tlv == null) {
            return null;
        }
        int i = 0;
        while (i < tlv.length) {
            byte first = tlv[i++];
            // Low five bits 1F mean more tag bytes follow, each with bit 8 set except the last.
            boolean oneByteTag = (first & 0x1F) != 0x1F;
            if (!oneByteTag) {
                while (i < tlv.length && (tlv[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= tlv.length) {
                return null;
            }
            int len = tlv[i++] & 0xFF;
            if (len > 0x80) {
                // Long form: the low bits count the length bytes, for example 82 01 00 gives 256.
                int count = len & 0x7F;
                if (count > 3 || i + count > tlv.length) {
                    return null;
                }
                len = 0;
                for (int k = 0; k < count; k++) {
                    len = (len << 8) | (tlv[i++] & 0xFF);
                }
            }
            if (i + len > tlv.length) {
                return null;
            }
            if (oneByteTag && first == tag) {
                byte[] value = new byte[len];
                System.arraycopy(tlv, i, value, 0, len);
                return value;
            }
            i += len;
        }
        return null;
    }
}
