/*
 * Holds the header fields of one card security data object, either set by a constructor or parsed
 * from the card's bytes by CreateHeaderFromSDO. Parsing checks a fixed prefix, takes the key ID
 * from the third byte, then walks entries from offset 6 and stores each recognised value in the
 * matching public field. Each entry is a one-byte tag, a one-byte length and the value.
 * SymmetricKey reads these fields back to build its header lists, where a len or maxUsageCount of
 * -1 means that entry is left out.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class SDOHeader {
    public byte keyID;
    public byte[] name;
    public int maxTryCount;
    public int remTryCount;
    public int maxUsageCount;
    public int remUsageCount;
    public int nonRepFlag;
    public int len;
    public ARR access;
    public byte[] berTLVInfo;
    public byte[] info;

    public SDOHeader()
    {
        keyID = (byte)0;
        name = null;
        maxTryCount = 0;
        remTryCount = 0;
        maxUsageCount = 0;
        remUsageCount = 0;
        // -1 marks "not set", so SymmetricKey omits the 0x80 entry for a default header.
        // maxUsageCount starts at 0 instead, so its 0x9C entry is still emitted by default.
        nonRepFlag = -1;
        len = -1;
        access = null;
        berTLVInfo = null;
        info = null;
    }
    /**
     * remTryCount and remUsageCount are not parameters here and keep their Java default of 0.
     */
    public SDOHeader(byte id, byte[] name, int maxTryCount, int maxUsageCount, int nonRepFlag, int len, ARR access, byte[] berTLVInfo, byte[] info)
    {
        this.keyID =id;
        this.name = name;
        this.maxTryCount = maxTryCount;
        this.maxUsageCount = maxUsageCount;
        this.nonRepFlag = nonRepFlag;
        this.len = len;
        this.access = access;
        this.berTLVInfo = berTLVInfo;
        this.info = info;
    }

     // Fills this header from an SDO read from the card //
    public void CreateHeaderFromSDO(byte[] sdo)
    {
        int i;
        KeyType keyType;
        // At least six bytes are needed because bytes 1, 2 and 4 are read before the entry walk
        // starts at offset 6. Bytes 0, 3 and 5 are never checked.
        if (sdo.length < 6)
            throw new RuntimeException("Invalid parameter");

        if (sdo[1] == (byte)0x8A)//symmetric key
            keyType = KeyType.SYMMETRIC;

        else if (sdo[1] == (byte)0x90) //private key
            keyType = KeyType.PRIVATE_RSA;

        else if (sdo[1] == (byte)0xA0) //public key
            keyType = KeyType.PUBLIC_RSA;

        else if (sdo[1] == (byte)0x81) //pin
            keyType = KeyType.PIN;

        else
            throw new RuntimeException("Invalid parameter");

        if (sdo[4] != (byte)0xA0)
            throw new RuntimeException("Invalid parameter");

        keyID = sdo[2];
        // Each entry's length byte (0 to 255) is checked so that its value cannot run past the
        // array. Tags not handled by the switch are skipped, and a repeated tag overwrites the
        // value stored earlier.
        for (i = 6; i < sdo.length;)
        {
            if (i + 1 >= sdo.length)
                throw new RuntimeException("Invalid parameter");

            int tagLen = sdo[i + 1] & 0xFF;
            if (tagLen > sdo.length - i - 2)
                throw new RuntimeException("Invalid parameter");

            switch (sdo[i])
            {
                case (byte)0x80:
                    requireLength(tagLen, 2);
                    // Two-byte big-endian value: value bytes 04 00 give 4*256+0 = 1024. Any value
                    // bytes beyond the first two are ignored.
                    len = (sdo[i + 2] & 0xFF) * 256 + (sdo[i + 3] & 0xFF);
                    break;

                case (byte)0x84:
                    name = new byte[tagLen];
                    System.arraycopy(sdo, i + 2, name, 0, tagLen);
                    break;

                case (byte)0x85:
                    info = new byte[tagLen];
                    System.arraycopy(sdo, i + 2, info, 0, tagLen);
                    break;

                case (byte)0x9A:
                    // Try counters are stored only for symmetric keys and PINs. For other key
                    // types the entry is skipped without any length check.
                    if ((keyType == KeyType.SYMMETRIC) || (keyType == KeyType.PIN))
                    {
                        requireLength(tagLen, 1);
                        // The byte is copied as a signed value, so a value byte of 0x80 or above
                        // becomes a negative count.
                        maxTryCount = sdo[i + 2];
                    }
                    break;

                case (byte)0x9B:
                    if ((keyType == KeyType.SYMMETRIC) || (keyType == KeyType.PIN))
                    {
                        requireLength(tagLen, 1);
                        remTryCount = sdo[i + 2];
                    }
                    break;

                case (byte)0x9C:
                    requireLength(tagLen, 2);
                    maxUsageCount = (sdo[i + 2] & 0xFF) * 256 + (sdo[i + 3] & 0xFF);
                    break;

                case (byte)0x9D:
                    requireLength(tagLen, 2);
                    remUsageCount = (sdo[i + 2] & 0xFF) * 256 + (sdo[i + 3] & 0xFF);
                    break;

                case (byte)0x9E:
                    // The non-repudiation flag is kept only for private RSA keys and stays -1
                    // otherwise.
                    if (keyType == KeyType.PRIVATE_RSA)
                    {
                        requireLength(tagLen, 1);
                        nonRepFlag = sdo[i + 2];
                    }
                    break;

                case (byte)0xA1:
                    byte[] temp = new byte[tagLen];
                    System.arraycopy(sdo, i + 2, temp, 0, tagLen);
                    access = new ARR(temp);
                    break;

                case (byte)0xA5:
                    berTLVInfo = new byte[tagLen];
                    System.arraycopy(sdo, i + 2, berTLVInfo, 0, tagLen);
                    break;
            }
            // Steps past the tag and length bytes plus the value; an entry with length 2 at offset
            // 6 moves i to 10.
            i += (tagLen + 2);
        }
    }

    /**
     * Enforces only a minimum, so longer values pass and their extra bytes are not read.
     */
    private static void requireLength(int tagLen, int minLen)
    {
        if (tagLen < minLen)
            throw new RuntimeException("Invalid parameter");
    }
}
