package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Holds a PIN security data object and builds the byte strings that create or update it. Optional
 * header fields set to -1 count as absent.
 */
public class PIN {
    public SDOHeader header;    // Header of a PIN SDO
    byte minPinLen;             // Minimum length of the PIN
    byte maxPinLen;             // Maximum length of the PIN
    byte[] pin;                 // PIN
    byte[] pen;                 // PIN ENCODING byte array

    /**
     * PIN Constructor with no parameter
     */
    public PIN() {
        this.header = new SDOHeader();              // Header of a PIN SDO
        this.minPinLen = 4;                         // Minimum length of the PIN
        this.maxPinLen = 16;                        // Maximum length of the PIN
        // CreateSDOHeaderList rejects a null pin, so an object built here needs pin set before
        // that call.
        this.pin = null;                            // PIN
        this.pen = null;                            // PIN ENCODING byte array
    }

    /**
     * PIN Constructor with parameter
     */
    public PIN(SDOHeader header, byte minPinLen, byte maxPinLen, byte[] pin, byte[] pen) {
        this.header=header;

        this.minPinLen = minPinLen;

        this.maxPinLen = maxPinLen;

        // pin is required and limited to 16 bytes, and pen is optional and limited to 32. The pin
        // length is not checked against minPinLen or maxPinLen. Both arrays are kept by reference.
        if((pin == null) || (pin.length > 16) || (pen != null && pen.length>32))
            throw new RuntimeException("Invalid parameter");
        else
        {
            this.pin = pin;
            this.pen = pen;
        }
    }

    /**
     * This function is used to generate a SDO header
     */
    public byte[] CreateSDOHeaderList(boolean op)
    {
        // With op true, writes each tag with its value after bf 81, the key ID and a length byte,
        // which ends up at offset 3 holding i minus 4. With op false, writes most tags with their
        // lengths only, wraps everything in tag 4d, and appends the 7f41 PIN template in the same
        // tag-and-length form. All lengths are single bytes, and the result must fit the 256-byte
        // buffer.
        int i = 0, index = 0,len = 0;
        byte[] headerList = new byte[256];

        if(((header.access == null)) || (pin == null))
            throw new RuntimeException("Invalid parameter");

        // maxTryCount, maxPinLen and minPinLen are mandatory; -1 marks them unset.
        if ((header.maxTryCount == -1) || (maxPinLen == -1) || (minPinLen == -1))
            throw new RuntimeException("Invalid parameter");

        // Used for auxiliary QSCD
        if (!op) {
            headerList[i++] = (byte) 0x4d;
            headerList[i++] = 0x00;       // Len is written later
        }

        // SDO has a pin tag
        headerList[i++] = (byte) 0xbf;
        headerList[i++] = (byte) 0x81;          // 2 Byte BER-TLV Tag

        // Key ID Tag
        headerList[i++] = header.keyID;

        // Reserved for authorization use
        headerList[i++] = 0x0;

        // Beginning of SDO header tag list
        headerList[i++] = (byte) 0xa0;

        // SDO header header Len is written later
        index = i;
        headerList[i++] = 0x0;

        if(header.name!=null)
        {
            // Name
            headerList[i++] = (byte) 0x84;
            headerList[i++] = (byte)header.name.length;
            if(op)
            {
                System.arraycopy(header.name, 0, headerList, i, header.name.length); i += header.name.length;
            }
        }

        // maxNumTryLeft
        headerList[i++] = (byte) 0x9a;
        headerList[i++] = 0x01;
        if(op)
            headerList[i++] = (byte)header.maxTryCount;

        // maxNumUsageLeft
        if(header.maxUsageCount!=-1)
        {
            headerList[i++] = (byte) 0x9c;
            headerList[i++] = 0x02;
            if(op)
            {
                // maxUsageCount goes out big-endian in two bytes, so 300 becomes 01 2C.
                headerList[i++] = (byte)(header.maxUsageCount>>8);
                headerList[i++] = (byte)(header.maxUsageCount);
            }
        }

        // Len
        if(header.len!=-1)
        {
            headerList[i++] = (byte) 0x80;
            headerList[i++] = 0x02;
            if(op)
            {
                headerList[i++] = (byte)(header.len>>8);
                headerList[i++] = (byte)(header.len);
            }
        }

        // Access mode byte
        headerList[i++] = (byte) 0xa1;
        // Only op copies the access encoding whole. Otherwise a 5-byte encoding yields one pair
        // built from its first byte, and any other length yields the fixed cb and cc pairs.
        if (op) {
            len = header.access.toByteArray().length;
            headerList[i++] = (byte) len;
            System.arraycopy(header.access.toByteArray(), 0, headerList, i, len);
            i += len;
        }
        else if (header.access.toByteArray().length ==5) {
            headerList[i++] = 0x2;
            headerList[i++] = header.access.toByteArray()[0];
            headerList[i++] = 0x3;
        }
        else {
            headerList[i++] = 0x4;
            headerList[i++] = (byte) 0xcb;
            headerList[i++] = 0x3;
            headerList[i++] = (byte) 0xcc;
            headerList[i++] = 0x3;
            // no security domain
        }

        // Security condition byte
        if(header.berTLVInfo!=null)
        {
            headerList[i++] = (byte) 0xa5;
            headerList[i++] = (byte) header.berTLVInfo.length;
            if(op)
            {
                System.arraycopy(header.berTLVInfo, 0, headerList, i, header.berTLVInfo.length); i += header.berTLVInfo.length;
            }
        }

        // SDO header info
        if(header.info!=null)
        {
            headerList[i++] = (byte) 0x85;
            headerList[i++] = (byte) header.info.length;
            if(op)
            {
                System.arraycopy(header.info, 0, headerList, i, header.info.length); i += header.info.length;
            }
        }

        // SDO header header len
        headerList[index] = (byte)(i-index-1);

        // Used for auxiliary QSCD
        if (!op) {
            headerList[i++] = (byte) 0x7f;
            headerList[i++] = (byte) 0x41;
            index = i;
            headerList[i++] = (byte) 0x00;      // Len is written later
            headerList[i++] = (byte) 0x80;      // Max. PIN Len
            headerList[i++] = (byte) 0x01;
            headerList[i++] = (byte) 0x81;      // Min. PIN Len
            headerList[i++] = (byte) 0x01;
            headerList[i++] = (byte) 0x82;      // PIN
            headerList[i++] = (byte) pin.length;
            if (this.pen != null) {
                headerList[i++] = (byte) 0xc0;      // PIN encoding
                headerList[i++] = (byte) this.pen.length;
            }
            // Offset 1 counts everything after 4d and its length byte. Offset 5, the byte after
            // the key ID, counts everything after itself. For example, i = 40 gives 38 and 34.
            headerList[1] = (byte) (i - 2);      // BER-TLV file length field
            headerList[5] = (byte) (headerList[1] - 4);
            // 7F41 template length
            headerList[index] =(byte) (i - index - 1);
        } else
            headerList[3] = (byte)(i - 4);       // BER-TLV file length field

        byte[] resizedHeaderList = new byte[i];

        System.arraycopy(headerList, 0, resizedHeaderList, 0, i);

        return resizedHeaderList;
    }



    /**
    *this function is used to generate SDO update which includes a new PIN value
     */
    public byte[] SDOUpdate()
    {
        // Builds bf 81, the key ID and a length, then a 7f41 template with max length, min length,
        // the PIN and the optional encoding, each with its value. Needs a non-null pin. All
        // lengths are one byte.
        int i = 0;
        byte[] data = new byte[512];

        // SDO has a pin tag
        data[i++] = (byte) 0xbf;
        data[i++] = (byte) 0x81;            // 2 Byte BER-TLV Tag
        // Key ID Tag
        data[i++] = header.keyID;
        data[i++] = 0x0;
        data[i++] = (byte) 0x7f;
        data[i++] = (byte) 0x41;
        data[i++] = (byte) 0x00;
        data[i++] = (byte) 0x80;
        data[i++] = (byte) 0x01;
        // Max. PIN Len
        data[i++]=maxPinLen;
        data[i++]=(byte) 0x81;
        data[i++]=(byte) 0x01;
        // Min. PIN Len
        data[i++]=minPinLen;
        data[i++]=(byte) 0x82;
        data[i++]=(byte)pin.length;
        System.arraycopy(pin, 0, data, i, pin.length);
        i += pin.length;
        if (this.pen != null) {
            data[i++] = (byte) 0xc0;
            data[i++]=(byte)this.pen.length;
            System.arraycopy(pen, 0, data, i, pen.length);
            i += pen.length;
        }

        // Offset 6 counts the 7f41 content, and offset 3 counts everything after itself. A 4-byte
        // pin without pen gives i = 19, so 12 and 15.
        data[6] = (byte) (i -7);      // BER-TLV file length field
        data[3] = (byte) (i -4);      // SDO file length

        byte[] resizedData = new byte[i];

        System.arraycopy(data, 0, resizedData, 0, i);

        return resizedData;
    }

    /**
     * This function is used to create a PIN object from a PIN SDO.
     */
    public void CreateKeyFromSDO(byte[] sdo)
    {
        // Expects tag bf 81, the key ID and a one-byte length, so the content starts at offset 4.
        int i=0;

        if ((sdo[i]) != ((byte) 0xbf) || sdo[i + 1] != (byte) 0x81)
            throw new RuntimeException("Invalid parameter");
        i += 4;

        // A header template is handed whole to SDOHeader, and a 7f41 template updates the PIN
        // length limits. Anything else leaves the object unchanged.
        if (sdo[i] == (byte) 0xa0)
            header.CreateHeaderFromSDO(sdo);
        else if (sdo[i + 1] == 0x41) {
            // Skips 7f, 41 and the template length byte, then each element's tag, length and value.
            i += 3;
            if (sdo[i] == (byte) 0x80) {
                maxPinLen = sdo[i + 2];
                i += sdo[i + 1] + 2;
            }

            if (sdo[i] == (byte) 0x81) {
                minPinLen = sdo[i + 2];
                i += sdo[i + 1] + 2;

            }
        }

    }
    /**
     * Builds bf 81 pinNo len 7f 41 len 82 len PIN, with no header and no length limits. A 6-byte
     * PIN puts 6, 8 and 11 at offsets 8, 6 and 3. Up to 122 bytes keeps every length below 128.
     */
    public static byte[] UpdatePIN(byte pinNo, byte[] newPIN) {
        byte[] updatePINHeader = new byte[]{(byte) 0xbf, (byte) 0x81, pinNo, 0x00, (byte) 0x7f, (byte) 0x41, 0x00, (byte) 0x82, 0x00};
        byte[] updatePIN = new byte[updatePINHeader.length + newPIN.length];
        System.arraycopy(updatePINHeader, 0, updatePIN, 0, updatePINHeader.length);
        System.arraycopy(newPIN, 0, updatePIN, updatePINHeader.length, newPIN.length);
        updatePIN[8] = (byte) newPIN.length;
        updatePIN[6] = (byte) (newPIN.length + 2);
        updatePIN[3] = (byte) (newPIN.length + 5);
        return updatePIN;
    }
}
