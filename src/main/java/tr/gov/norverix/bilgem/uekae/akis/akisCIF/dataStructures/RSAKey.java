/*
 * Holds either the public part of an RSA key (n, e, and optionally CHR and CHA) or its private CRT
 * parts (p, q, dP, dQ, Qinv, n), and turns them into BER-TLV byte strings for a key SDO and back.
 * The two constructors pad every odd-length component with a leading zero byte, so the builders
 * below always see even lengths. CreateSDOHeaderList writes the SDO header under tag BF90
 * (private) or BFA0 (public): with op true it includes the header values; with op false it wraps
 * the list in tag 4D and writes only tags and lengths, plus a 7F48 or 7F49 template naming each
 * key component. SDOUpdate writes one component value inside such a template, and CreateKeyFromSDO
 * reads either a header or a single component back into this object.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

// This class is for storing a RSA key (public / private)
public class RSAKey {
    public SDOHeader header;          // Header of a RSA SDO
    /**
     * Each component array set by a constructor has even length, because an odd-length input gets
     * a 0x00 byte prepended first.
     */
    private byte[] p;                // RSA prime factor
    private byte[] q;                // RSA prime factor
    private byte[] dP;               // p-1 factor of RSA private key
    private byte[] dQ;               // q-1 factor of RSA private key
    private byte[] Qinv;             // Inverse of qparameter of RSA private key
    private byte[] n;                // RSA Modulus
    private byte[] e;                // Public exponent key value
    private byte[] CHR;         /*    Coded Holder reference, needed to execute Card Verifiable
                                     Certificate(CVC) */
    private byte   CHA;         /*     *Bitmap indicating which roles have write/read
                                    permission ( Needed to execute Card Verifiable Certificate
                                    (CVC)) */

    public byte[] getModulus() {
        // Returns the stored array itself, which may carry the extra leading zero added by the
        // constructor.
        return n;
    }
    public byte[] getPublicExponent() {
        return e;
    }
    /**
     * CHR is left null when absent, so a null test is the whole presence check.
     */
    public boolean isCHRExists() {
        if (CHR!=null) return true;
        return false;
    }
    /**
     * A CHA of -1 (0xFF) is the "absent" marker set by the no-argument constructor, so a real CHA
     * byte of 0xFF reads as absent.
     */
    public boolean isCHAExists() {
        if (CHA!=-1) return true;
        return false;
    }

    /**
     * RSAKey Constructor with no parameter
     */
    public RSAKey() {
        // Only the header is created here; every component starts null and CHA starts at the -1
        // marker, so the builders below throw until the needed parts are set.
        header = new SDOHeader();           // Header of a RSA SDO
        p = null;                           // RSA prime factor
        q = null;                           // RSA prime factor
        dP = null;                          // p-1 factor of RSA private key
        dQ = null;                          // q-1 factor of RSA private key
        Qinv = null;                        // Inverse of qparameter of RSA private key
        n = null;                           // RSA Modulus
        e = null;                           // Public exponent key value
        CHR = null;                         // Coded Holder reference, needed to execute Card Verifiable Certificate(CVC)
        CHA = (byte)-1;                     /* Bitmap indicating which roles have write/read
                                           permission ( Needed to execute Card Verifiable
                                           Certificate(CVC)) */
    }
    /**
     * RSAKey Constructor with public key parameter
     */
    public RSAKey(SDOHeader header, byte[] n, byte[] e, byte[] CHR, byte CHA) {
        this.header=header;
        // An odd length gets one 0x00 byte prepended, leaving the big-endian unsigned value the
        // same; e.g. e = {01,00,01} becomes {00,01,00,01}. An even-length array is stored by
        // reference.
        if(n.length%2 != 0){
            this.n = new byte[n.length+1];
            this.n[0] = 0;
            System.arraycopy(n, 0, this.n, 1, n.length);
        }
        else
            this.n = n;

        if(e.length%2 != 0){
            this.e = new byte[e.length+1];
            this.e[0] = 0;
            System.arraycopy(e, 0, this.e, 1, e.length);
        }
        else
            this.e = e;

        // CHR is optional; when given it must be exactly 12 bytes, and a null CHR leaves the field
        // null.
        if(CHR != null) {
            if(CHR.length!=12)
                throw new RuntimeException("Invalid parameter");
            else
                this.CHR = CHR;
        }
        // -1 marks a missing CHA
        this.CHA = CHA;
    }

    /**
     * RSAKey Constructor with private key parameter
     */
    public RSAKey(SDOHeader header, byte[] p, byte[] q, byte[] dP, byte[] dQ, byte[] Qinv,
                  byte[] n) {
        this.header=header;
        // Each private component gets the same even-length padding as in the public-key
        // constructor; e and CHR stay null and CHA keeps its default 0, not the -1 marker.
        if(p.length%2 != 0){
            this.p = new byte[p.length+1];
            this.p[0] = 0;
            System.arraycopy(p, 0, this.p, 1, p.length);
        }
        else
            this.p = p;

        if(q.length%2 != 0){
            this.q = new byte[q.length+1];
            this.q[0] = 0;
            System.arraycopy(q, 0, this.q, 1, q.length);
        }
        else
            this.q = q;

        if(dP.length%2 != 0){
            this.dP = new byte[dP.length+1];
            this.dP[0] = 0;
            System.arraycopy(dP, 0, this.dP, 1, dP.length);
        }
        else
            this.dP = dP;

        if(dQ.length%2 != 0){
            this.dQ = new byte[dQ.length+1];
            this.dQ[0] = 0;
            System.arraycopy(dQ, 0, this.dQ, 1, dQ.length);
        }
        else
            this.dQ = dQ;

        if(Qinv.length%2 != 0){
            this.Qinv = new byte[Qinv.length+1];
            this.Qinv[0] = 0;
            System.arraycopy(Qinv, 0, this.Qinv, 1, Qinv.length);
        }
        else
            this.Qinv = Qinv;

        if(n.length%2 != 0){
            this.n = new byte[n.length+1];
            this.n[0] = 0;
            System.arraycopy(n, 0, this.n, 1, n.length);
        }
        else
            this.n = n;
    }

    /**
     * This function is used to generate a SDO header list from a RSAKey
     * object
     */
    public byte[] CreateSDOHeaderList(KeyType keyType, boolean op)
    {
        int i = 0, index = 0, len = 0;
        // Every length written below is a single byte and the list is built in a fixed 256-byte
        // buffer, then trimmed to its used size at the end.
        byte[] headerList = new byte[256];

        // The access rule is required in both modes because its byte form is written, or its
        // length tested, further down.
        if((header.access == null))
            throw new RuntimeException("Invalid parameter");

        // Used for auxiliary QSCD
        if (!op) {
            // With op false the list opens with tag 4D and a zero length byte; that byte is filled
            // at the end, once the full size is known.
            headerList[i++] = (byte) 0x4d;
            headerList[i++] = 0x00;       // Len is written later
        }

        // Whether the key is private or public key tag
        if(keyType==KeyType.PRIVATE_RSA)
        {
            headerList[i++] = (byte) 0xbf;
            headerList[i++] = (byte) 0x90;          // 2 Byte BER-TLV Tag
        }
        else if(keyType==KeyType.PUBLIC_RSA)
        {
            headerList[i++] = (byte) 0xbf;
            headerList[i++] = (byte) 0xa0;          // 2 Byte BER-TLV Tag
        }
        else
            throw new RuntimeException("Invalid parameter");

        // Key ID Tag
        headerList[i++] = header.keyID;

        // Reserved for authorization use
        headerList[i++] = 0x0;

        // Beginning of SDO header tag list
        headerList[i++] = (byte) 0xa0;

        // SDO header header Len is written later
        index = i;
        // Placeholder for the A0 header-list length, filled just after the last header entry as i
        // - index - 1.
        headerList[i++] = 0x0;

        if(header.name!=null)
        {
            // Name
            headerList[i++] = (byte) 0x84;
            headerList[i++] = (byte)header.name.length;
            // With op false only the tag and the declared length are written; the value bytes are
            // left out, and the same holds for every optional entry below.
            if(op)
            {
                System.arraycopy(header.name, 0, headerList, i, header.name.length); i += header.name.length;
            }
        }

        // maxNumUsageLeft
        if(header.maxUsageCount!=-1)
        {
            headerList[i++] = (byte) 0x9c;
            headerList[i++] = 0x02;
            if(op)
            {
                headerList[i++] = (byte)(header.maxUsageCount>>8);
                headerList[i++] = (byte)(header.maxUsageCount);
            }
        }

        // A private key must carry nonRepFlag; -1 means it is unset and is rejected rather than
        // left out.
        if (keyType==KeyType.PRIVATE_RSA) {
            if (header.nonRepFlag == -1)
                throw new RuntimeException("Invalid parameter");
            else {
                headerList[i++] = (byte) 0x9e;
                headerList[i++] = 0x01;
                if (op)
                    headerList[i++] = (byte) (header.nonRepFlag);
            }
        }

        // Len field indicates bits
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
        // With op true the access bytes are copied in full. With op false a 5-byte access array
        // becomes a 2-byte entry made of its first byte and 0x03; any other length becomes the
        // fixed 4-byte entry below.
        if(op)
        {
            len = header.access.toByteArray().length;
            headerList[i++] = (byte)len;
            System.arraycopy(header.access.toByteArray(), 0, headerList, i, len); i += len;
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
        headerList[index] = (byte) (i - index - 1);

        // With op false a template follows the header: 7F48 for a private key, listing each of the
        // six components' tag and encoded length but never its value, so all six must be set.
        if (keyType==KeyType.PRIVATE_RSA && !op) {

            if ((p == null) || (q == null) || (dP == null) || (dQ == null) ||
                    (Qinv == null) || (n == null))
                throw new RuntimeException("Invalid parameter");

            headerList[i++] = 0x7f;
            headerList[i++] = 0x48;

            // Key component Len is written later
            index = i;
            headerList[i++] = 0x0;

            headerList[i++] = (byte) 0x92; // RSA p
            // Conversions.GetBerLen gives the length encoding, so an entry can take more than one
            // byte after its tag, depending on what that method returns.
            byte[] temp = Conversions.GetBerLen(p.length);
            System.arraycopy(temp, 0, headerList, i, temp.length);
            i += temp.length;

            headerList[i++] = (byte) 0x93; // RSA q
            temp = Conversions.GetBerLen(q.length);
            System.arraycopy(temp, 0, headerList, i, temp.length);
            i += temp.length;

            headerList[i++] = (byte) 0x95; // RSA dP
            temp = Conversions.GetBerLen(dP.length);
            System.arraycopy(temp, 0, headerList, i, temp.length);
            i += temp.length;

            headerList[i++] = (byte) 0x96; // RSA dQ
            temp = Conversions.GetBerLen(dQ.length);
            System.arraycopy(temp, 0, headerList, i, temp.length);
            i += temp.length;

            headerList[i++] = (byte) 0x94; // RSA Qinv
            temp = Conversions.GetBerLen(Qinv.length);
            System.arraycopy(temp, 0, headerList, i, temp.length);
            i += temp.length;

            headerList[i++] = (byte) 0x81; // RSA n
            temp = Conversions.GetBerLen(n.length);
            System.arraycopy(temp, 0, headerList, i, temp.length);
            i += temp.length;

            // key component len
            headerList[index] = (byte) (i - index - 1);
        }
        else if (keyType==KeyType.PUBLIC_RSA && !op) {
            // The public template needs n and e; CHA and CHR entries are added only when present.
            if ((n == null) || (e == null))
                throw new RuntimeException("Invalid parameter");

            // A public key with CHR and CHA will be used to execute CVC.
            headerList[i++] = 0x7f;
            headerList[i++] = 0x49;

            // Key component Len is written later
            index = i;
            headerList[i++] = 0x0;

            headerList[i++] = (byte) 0x81; // RSA n
            byte[] temp = Conversions.GetBerLen(n.length);
            System.arraycopy(temp, 0, headerList, i, temp.length);
            i += temp.length;

            headerList[i++] = (byte) 0x82; // RSA e
            temp = Conversions.GetBerLen(e.length);
            System.arraycopy(temp, 0, headerList, i, temp.length);
            i += temp.length;

            // For CHA only the tag 5F4C and the length 1 are written, matching the other
            // length-only entries of this mode.
            if (CHA != (byte)-1) {
                headerList[i++] = 0x5f;
                headerList[i++] = 0x4c;
                headerList[i++] = 0x01;
            }
            if (CHR != null) {
                headerList[i++] = 0x5f;
                headerList[i++] = 0x20;
                temp = Conversions.GetBerLen(CHR.length);
                System.arraycopy(temp, 0, headerList, i, temp.length);
                i += temp.length;
            }

            // key component len
            headerList[index] = (byte) (i - index - 1);
        }

        // Trace for op true, a public key with no name, usage count, len, security or info entries
        // and a 3-byte access array: BF A0 id 00 A0 L A1 03 xx xx xx gives i = 11, so the
        // header-list length at index 5 is 5 and byte 3 becomes 11 - 4 = 7, the count of bytes
        // after it. With op false, byte 1 holds the 4D length (i - 2), and byte 5, the byte after
        // the key ID, gets that minus 4, which is again the count of bytes that follow it.
        if (!op) {
            headerList[1] = (byte) (i - 2);      // BER-TLV file length field
            headerList[5] = (byte) (headerList[1] - 4);
        } else
            headerList[3] = (byte) (i - 4);   // SDO file length

        // Trims the buffer to the i bytes actually written.
        byte[] resizedHeaderList = new byte[i];

        System.arraycopy(headerList, 0, resizedHeaderList, 0, i);

        return resizedHeaderList;
    }

    /**
     *this function is used to generate SDO update which includes a new key component value
     */
    public byte[] SDOUpdate(KeyType keyType, int tag)
    {
        // The component template is built in data first, because the SDO length at byte 3 uses a
        // variable-size length encoding that can be sized only once data is complete.
        int i = 0;
        byte[] data = new byte[512];
        byte[] sdo;
        byte[] temp;

        sdo = new byte[512];

        sdo[0] = (byte) 0xbf;
        // Bytes 0 to 2 are the SDO tag and key ID; byte 1 is chosen by keyType below.
        sdo[2] = header.keyID;

        if (keyType == KeyType.PRIVATE_RSA) {
            sdo[1] = (byte) 0x90;

            data[i++] = 0x7f;
            data[i++] = 0x48;
            // Tags are compared in decimal: 146, 147, 149, 150, 148 and 129 equal 0x92, 0x93,
            // 0x95, 0x96, 0x94 and 0x81, the tag bytes each branch writes. A tag with no branch
            // leaves data holding just 7F48.
            if ( tag == 146) {
                // The template length is the component length plus its one tag byte plus the size
                // of the component's own length encoding.
                temp = Conversions.GetBerLen(p.length + 1 + Conversions.GetBerLen(p.length).length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                data[i++] = (byte) 0x92;
                temp = Conversions.GetBerLen(p.length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                System.arraycopy(p, 0, data, i, p.length);
                i += p.length;
            }
            else if (tag == 147) {
                temp = Conversions.GetBerLen(q.length + 1 + Conversions.GetBerLen(q.length).length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                data[i++] = (byte) 0x93;
                temp = Conversions.GetBerLen(q.length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                System.arraycopy(q, 0, data, i, q.length);
                i += q.length;
            }
            else if (tag == 149) {
                temp = Conversions.GetBerLen(dP.length + 1 + Conversions.GetBerLen(dP.length).length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                data[i++] = (byte) 0x95;
                temp = Conversions.GetBerLen(dP.length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                System.arraycopy(dP, 0, data, i, dP.length);
                i += dP.length;
            }
            else if (tag == 150) {
                temp = Conversions.GetBerLen(dQ.length + 1 + Conversions.GetBerLen(dQ.length).length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                data[i++] = (byte) 0x96;
                temp = Conversions.GetBerLen(dQ.length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                System.arraycopy(dQ, 0, data, i, dQ.length);
                i += dQ.length;
            }
            else if (tag == 148) {
                temp = Conversions.GetBerLen(Qinv.length + 1 + Conversions.GetBerLen(Qinv.length).length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                data[i++] = (byte) 0x94;
                temp = Conversions.GetBerLen(Qinv.length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                System.arraycopy(Qinv, 0, data, i, Qinv.length);
                i += Qinv.length;
            }
            else if (tag == 129) {
                temp = Conversions.GetBerLen(n.length + 1 + Conversions.GetBerLen(n.length).length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                data[i++] = (byte) 0x81;
                temp = Conversions.GetBerLen(n.length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                System.arraycopy(n, 0, data, i, n.length);
                i += n.length;
            }
        }
        else if (keyType == KeyType.PUBLIC_RSA) {
            // The public branches take 129 (0x81, n), 130 (0x82, e), 0x20 (CHR) and 0x4c (CHA);
            // any other tag leaves just 7F49 in data.
            sdo[1] = (byte) 0xa0;

            data[i++] = 0x7f;
            data[i++] = 0x49;
            if (tag == 129) {
                temp = Conversions.GetBerLen(n.length + 1 + Conversions.GetBerLen(n.length).length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                data[i++] = (byte) 0x81;
                temp = Conversions.GetBerLen(n.length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                System.arraycopy(n, 0, data, i, n.length);
                i += n.length;
            }
            else if (tag == 130) {
                temp = Conversions.GetBerLen(e.length + 1 + Conversions.GetBerLen(e.length).length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                data[i++] = (byte) 0x82;
                temp = Conversions.GetBerLen(e.length);
                System.arraycopy(temp, 0, data, i, temp.length);
                i += temp.length;
                System.arraycopy(e, 0, data, i, e.length);
                i += e.length;
            }
            else if (tag == 0x20) {
                // The template length is written as one byte: two tag bytes, one length byte and
                // the value, e.g. 12 + 3 = 15 for a constructor-checked CHR.
                data[i++] = (byte)(CHR.length+3);
                data[i++] = 0x5f;
                data[i++] = 0x20;
                data[i++] = (byte)CHR.length;
                System.arraycopy(CHR, 0, data, i, CHR.length);
                i += CHR.length;
            }
            else if (tag == 0x4c) {
                // The fixed length 4 covers 5F, 4C, the length byte 01 and the CHA byte.
                data[i++] = 0x4;
                data[i++] = 0x5f;
                data[i++] = 0x4c;
                data[i++] = 0x01;
                data[i++] = CHA;
            }
        }
        else
            throw new RuntimeException("Invalid parameter");

        // The whole template is then placed after the encoded length at offset 3; e.g. the CHA
        // update gives 7 data bytes (7F 49 04 5F 4C 01 CHA), so the result is 3 bytes, the
        // encoding of 7, then those 7 bytes.
        int dataLen = i;
        temp = Conversions.GetBerLen(dataLen);
        System.arraycopy(temp, 0, sdo, 3, temp.length);
        i = 3 + temp.length;

        System.arraycopy(data, 0, sdo, i, dataLen);
        i += dataLen;

        byte[] resizedData = new byte[i];

        System.arraycopy(sdo, 0, resizedData, 0, i);

        return resizedData;
    }

    /**
     * This function is used to create a RSA key from a RSA SDO.
     */
    public void CreateKeyFromSDO(byte[] sdo)
    {
        int i=0,len;

        // Accepts only a private (BF90) or public (BFA0) key SDO tag.
        if ((sdo[i]) != ((byte) 0xbf) || (sdo[i + 1]!=(byte)0x90 && sdo[i+1]!=(byte)0xa0))
            throw new RuntimeException("Invalid parameter");

        // A negative byte 3 has its high bit set, so it is a long-form length taking 1 + its low
        // seven bits bytes (0x82 gives 3); otherwise the length is the single byte itself.
        if(sdo[3] <0)
            len = (sdo[3] & 127)+1;
        else
            len  =1;

        // Skips the tag, the key ID and the length field, so i points at the first inner tag.
        i += 3+len;

        // A header list is handed to SDOHeader, which gets the whole array, not the offset i.
        if (sdo[i] == (byte) 0xa0)
            header.CreateHeaderFromSDO(sdo);
        else if (sdo[i + 1] == 0x49) {    // public rsa
            if(sdo[i+2] <0)
                len = (sdo[i+2] & 127)+1;
            else
                len  =1;

            // Skips 7F, 49 and the template length field, reaching the single component tag.
            i += len+2;

            if (sdo[i] == (byte) 0x81) {
                if(sdo[i+1] <0)
                    len = (sdo[i+1] & 127)+1;
                else
                    len  =1;

                i += len+1;

                // The value is taken as every byte from i to the end of the array, so the SDO must
                // end with this component; its declared length is skipped but not used.
                n = new byte[sdo.length-i];
                System.arraycopy(sdo, i, n, 0, n.length);
            }
            else if (sdo[i] == (byte) 0x82) {

                if(sdo[i+1] <0)
                    len = (sdo[i+1] & 127)+1;
                else
                    len  =1;

                i += len+1;

                e = new byte[sdo.length-i];
                System.arraycopy(sdo, i, e, 0, e.length);
            }
            else if (sdo[i] == 0x5f && sdo[i+1] == 0x20) {
                // The CHR length is a single byte at i+2 and the value starts right after it.
                CHR = new byte[sdo[i+2]];
                System.arraycopy(sdo, i+3, CHR, 0, sdo[i+2]);
            }
            else if (sdo[i] == 0x5f && sdo[i+1] == 0x4c){
                // CHA is read from i+3, past 5F, 4C and the length byte; each call sets at most
                // one component and leaves the others as they were.
                CHA = sdo[i+3];
            }

        }
    }
}
