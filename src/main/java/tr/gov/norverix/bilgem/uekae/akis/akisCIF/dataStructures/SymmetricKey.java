/*
 * Pairs an SDOHeader with two 16-byte keys and turns them into the byte layouts sent to the card.
 * CreateSDOHeaderList writes the header entries under BF 8A keyID A0. With op true it includes the
 * values; with op false it writes a 4D-prefixed template of tags and lengths, followed by the key
 * object sizes. SDOUpdate writes one of the two keys under A2. Both methods fill a fixed buffer,
 * patch the length bytes once the content is known, and return a copy trimmed to the bytes
 * written.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class SymmetricKey {
    public SDOHeader header;
    private byte[] KMac;
    private byte[] KEnc;

    public SymmetricKey()
    {
        header = new SDOHeader();
        KMac = null;
        KEnc = null;
    }

    /**
     * Both keys must be non-null and exactly 16 bytes. The no-argument constructor leaves them
     * null, so CreateSDOHeaderList always throws for such an instance.
     */
    public SymmetricKey(SDOHeader mHdr, byte[] kmac, byte[] kenc)
    {
        header = mHdr;
        if ((kenc == null) || (kmac == null))
            throw new RuntimeException("Invalid parameter");

        if ((kenc.length != 16) || (kmac.length != 16))
            throw new RuntimeException("Invalid parameter");

        KMac = kmac;
        KEnc = kenc;
    }

    public byte[] CreateSDOHeaderList(KeyType keyType, boolean op)
    {
        int i = 0;
        // A fixed 256-byte work buffer; every length below is written as a single byte.
        byte[] headerList = new byte[256];
        int len = 0;
        int index = 0;
        if ((KEnc == null) || (KMac == null) || (header.access == null))
        {
            throw new RuntimeException("Invalid parameter");
        }

        if (header.maxTryCount == -1)
        {
            throw new RuntimeException("Invalid parameter");
        }

        // The template form starts with 4D and a placeholder length. This shifts every later byte
        // by two, which is why the final fixups use indexes 1 and 5 instead of 3.
        if (op != true)
        {
            /* create SDOHeaderList*/
            headerList[i++] = 0x4D;
            headerList[i++] = 0x00;
        }

        if (keyType == KeyType.SYMMETRIC)
        {
            headerList[i++] = (byte)0xBF;
            headerList[i++] = (byte)0x8A; //tag
            headerList[i++] = header.keyID;
            headerList[i++] = 0x00;

            headerList[i++] = (byte)0xA0;
            // Remembers where the A0 length byte sits, so it can be filled in once all inner
            // entries are written.
            index = i;
            headerList[i++] = 0x00;

            if (header.name != null)
            {
                headerList[i++] = (byte)0x84; //tag
                headerList[i++] = (byte)header.name.length;

                // With op false only the tag and length are written, so the template states sizes
                // without carrying values.
                if (op == true)
                {
                    System.arraycopy(header.name, 0, headerList, i, header.name.length);
                    i += header.name.length;
                }
            }

            // The 0x9A entry is always present; earlier a maxTryCount of -1 is rejected outright.
            headerList[i++] = (byte)0x9A;
            headerList[i++] = 0x01;
            if (op == true)
                headerList[i++] = (byte)header.maxTryCount;

            if (header.maxUsageCount != -1)
            {
                headerList[i++] = (byte)0x9C;
                headerList[i++] = 0x02;
                if (op == true)
                {
                    headerList[i++] = (byte)(header.maxUsageCount >> 8);
                    headerList[i++] = (byte)(header.maxUsageCount);
                }
            }

            if (header.len != -1)
            {
                headerList[i++] = (byte)0x80; //tag
                headerList[i++] = 0x02;
                if (op == true)
                {
                    headerList[i++] = (byte)(header.len >> 8);
                    headerList[i++] = (byte)(header.len);
                }
            }

            headerList[i++] = (byte)0xA1;

            if (op == true)
            {
                len = header.access.toByteArray().length;
                headerList[i++] = (byte)len;
                System.arraycopy(header.access.toByteArray(), 0, headerList, i, len);
                i += len;
            }
            else
            {
                // In the template the access value is replaced by a fixed pattern. A 5-byte access
                // encoding gives A1 02, its first byte and 03; any other length gives A1 04 CB 03
                // CC 03.
                if (header.access.toByteArray().length == 5)
                {
                    headerList[i++] = 0x02;
                    headerList[i++] = header.access.toByteArray()[0];
                    headerList[i++] = 0x03;
                }
                else
                {
                    headerList[i++] = 0x04;
                    headerList[i++] = (byte)0xCB;
                    headerList[i++] = 0x03;
                    headerList[i++] = (byte)0xCC;
                    headerList[i++] = 0x03;
                }
            }

            if (header.berTLVInfo != null)
            {
                headerList[i++] = (byte)0xA5; //tag
                headerList[i++] = (byte)header.berTLVInfo.length;
                if (op == true)
                {
                    System.arraycopy(header.berTLVInfo, 0, headerList, i, header.berTLVInfo.length);
                    i += header.berTLVInfo.length;
                }
            }

            if (header.info != null)
            {
                headerList[i++] = (byte)0x85; //tag
                headerList[i++] = (byte)header.info.length;
                if (op == true)
                {
                    System.arraycopy(header.info, 0, headerList, i, header.info.length);
                    i += header.info.length;
                }
            }
            // Counts the bytes after the A0 length byte. Example with op true, no name, len and
            // maxUsageCount at -1, a 5-byte access value and no A5 or 85 entries: A0 is at 4,
            // index is 5, and the last byte leaves i at 16, so the length is 16-5-1 = 10.
            headerList[index] = (byte)(i - index - 1);

            // The template ends by listing both key objects inside A2, tag 91 for KEnc and 90 for
            // KMac, each with length 16 and no key bytes.
            if (op != true)
            {
                headerList[i++] = (byte)0xA2;
                headerList[i++] = 0x04;

                headerList[i++] = (byte)0x91;
                headerList[i++] = (byte)KEnc.length;

                headerList[i++] = (byte)0x90;
                headerList[i++] = (byte)KMac.length;

                headerList[1] = (byte)(i - 2); // 0x4D 0x?? MSBkontrlüyap kodla -2rine bak.
                // Byte 1 counts everything after 4D and its length byte. Byte 5 counts what
                // follows BF 8A keyID and its length byte, which is four bytes fewer.
                headerList[5] = (byte)(headerList[1] - 4);
            }
            else
            {
                // Covers everything from A0 onward; in the example above i is 16, so the value is
                // 12.
                headerList[3] = (byte)(i - 4);
            }

            byte[] resizedHeaderList = new byte[i];
            System.arraycopy(headerList, 0, resizedHeaderList, 0, i);
            return resizedHeaderList;

        }
        else
        throw new RuntimeException("Invalid parameter");
    }

    /**
     * Builds BF 8A keyID L A2 L followed by a single key. Tag 0x90 selects KMac and 0x91 selects
     * KEnc.
     */
    public byte[] SDOUpdate(int tag)
    {
        int i = 0;
        byte[] data = new byte[512];
        data[i++] = (byte)0xBF;

        data[i++] = (byte)0x8A; //tag
        data[i++] = header.keyID;
        data[i++] = 0x00;

        data[i++] = (byte)0xA2;
        data[i++] = 0x00;

        // Any tag other than 0x90 or 0x91 leaves the A2 container empty, giving A2 00.
        if (tag == 0x90)
        {
            data[i++] = (byte)tag;
            data[i++] = (byte)KMac.length;
            System.arraycopy(KMac, 0, data, i, KMac.length);
            i += KMac.length;
        }
        else if (tag == 0x91)
        {
            data[i++] = (byte)tag;
            data[i++] = (byte)KEnc.length;
            System.arraycopy(KEnc, 0, data, i, KEnc.length);
            i += KEnc.length;
        }

        // For tag 0x90 with a 16-byte KMac, i ends at 6+2+16 = 24. That gives an A2 length of 18
        // and an outer length of 20.
        data[5] = (byte)(i - 6);
        data[3] = (byte)(i - 4);
        byte[]resizedData = new byte[i];
        System.arraycopy(data, 0, resizedData, 0, i);
        return resizedData;
    }
}
