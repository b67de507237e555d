package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Access rule reference for one or both interfaces. Serialized form per interface is tag, length
 * 0x03, two FID bytes and a record number. Tag 0xCB marks contact-based and 0xCC contactless. A
 * tag of 0x00 means dual interface.
 */
public class ARR
{
    /**
     * Only the single-interface paths set this to 0xCB or 0xCC. Both are negative as bytes, and
     * toByteArray relies on that sign.
     */
    private byte tag = 0x00;
    private byte len = 0x03;
    private byte[] fidCB;
    private byte[] fidCL;
    private byte recordNumberCB;
    private byte recordNumberCL;

    /**
     * Returns contact based FID.
     *
     * @return contact based FID
     */
    public byte[] getContactBasedFID() {
        return fidCB;
    }

    /**
     * Returns contactless FID.
     *
     * @return contactless FID
     */
    public byte[] getContactlessFID() {
        return fidCL;
    }

    /**
     * Returns contact based Record No.
     *
     * @return contact based Record No
     */
    public byte getContactBasedRecordNo() {
        return recordNumberCB;
    }

    /**
     * Returns contactless Record No.
     *
     * @return contactless Record No
     */
    public byte getContactlessRecordNo() {
        return recordNumberCL;
    }

    /**
     * Constructor for ARR which creates contact based, contactless or dual interface ARR object.
     *
     * @param arrData ARR data with tag and length bytes. Must be 5 or 10 bytes array.
     */
    public ARR(byte[] arrData) {
        // The length byte at index 1 is never read. The total array length alone decides the
        // layout. Lengths other than 5 and 10 leave every field unset.
        if (arrData.length == 5) {
            // Any other first byte leaves the tag at 0x00 and the FIDs null.
            if (arrData[0] == (byte) 0xCB) {
                tag = arrData[0];
                fidCB = new byte[2];
                fidCB[0] = arrData[2];
                fidCB[1] = arrData[3];
                recordNumberCB = arrData[4];
            } else if (arrData[0] == (byte) 0xCC) {
                tag = arrData[0];
                fidCL = new byte[2];
                fidCL[0] = arrData[2];
                fidCL[1] = arrData[3];
                recordNumberCL = arrData[4];
            }
        } else if (arrData.length == 10) {
            // The tag stays 0x00 here, so toByteArray later emits the ten-byte dual form.
            if (arrData[0] == (byte) 0xCB) {
                fidCB = new byte[2];
                fidCB[0] = arrData[2];
                fidCB[1] = arrData[3];
                recordNumberCB = arrData[4];
                fidCL = new byte[2];
                fidCL[0] = arrData[7];
                fidCL[1] = arrData[8];
                recordNumberCL = arrData[9];
            } else if (arrData[0] == (byte) 0xCC) {
                fidCL = new byte[2];
                fidCL[0] = arrData[2];
                fidCL[1] = arrData[3];
                recordNumberCL = arrData[4];
                fidCB = new byte[2];
                fidCB[0] = arrData[7];
                fidCB[1] = arrData[8];
                recordNumberCB = arrData[9];
            }
        }
    }

    /**
     * Constructor for ARR which creates contact based or contactless ARR object.
     *
     * @param isContactless boolean value that determines if created ARR is contactless.
     * @param fid           FID value
     * @param recordNumber  Record Number
     */
    public ARR(boolean isContactless, byte[] fid, byte recordNumber) {
        if (isContactless) {
            fidCL = new byte[2];
            tag = (byte) 0xCC;
            // Only the first two bytes of fid are copied, so fid must hold at least two.
            fidCL[0] = fid[0];
            fidCL[1] = fid[1];
            recordNumberCL = recordNumber;
        } else {
            fidCB = new byte[2];
            tag = (byte) 0xCB;
            fidCB[0] = fid[0];
            fidCB[1] = fid[1];
            recordNumberCB = recordNumber;
        }
    }

    /**
     * Constructor for ARR which creates dual interface ARR object.
     *
     * @param fidCB             FID value for contact based
     * @param recordNumberCB    Record Number for contact based
     * @param fidCL             FID value for contactless
     * @param recordNumberCL    Record Number for contactless
     */
    public ARR(byte[] fidCB, byte recordNumberCB, byte[] fidCL, byte recordNumberCL) {
        // The tag stays 0x00 and marks this object as dual interface. Both FIDs must hold at least
        // two bytes.
        this.fidCB = new byte[2];
        this.fidCB[0] = fidCB[0];
        this.fidCB[1] = fidCB[1];
        this.recordNumberCB = recordNumberCB;

        this.fidCL = new byte[2];
        this.fidCL[0] = fidCL[0];
        this.fidCL[1] = fidCL[1];
        this.recordNumberCL = recordNumberCL;
    }

    /**
     * Converts created ARR object into byte array representation.
     *
     * @return contact based, contactless or dual interface ARR data
     */
    public byte[] toByteArray() {
        byte[] arrData;
        // Single-interface objects have a negative tag. The dual form always writes the
        // contact-based block first, whatever order it was parsed in.
        if (tag < 0) {
            arrData = new byte[5];
            // A contact-based tag (CB) selects the contact-based fields. Otherwise the contactless
            // fields are written.
            if (tag == (byte) 0xCB) {
                arrData[0] = tag;
                arrData[1] = len;
                arrData[2] = fidCB[0];
                arrData[3] = fidCB[1];
                arrData[4] = recordNumberCB;
            } else {
                arrData[0] = tag;
                arrData[1] = len;
                arrData[2] = fidCL[0];
                arrData[3] = fidCL[1];
                arrData[4] = recordNumberCL;
            }
        } else {
            arrData = new byte[10];
            arrData[0] = (byte) 0xCB;
            arrData[1] = len;
            arrData[2] = fidCB[0];
            arrData[3] = fidCB[1];
            arrData[4] = recordNumberCB;
            arrData[5] = (byte) 0xCC;
            arrData[6] = len;
            arrData[7] = fidCL[0];
            arrData[8] = fidCL[1];
            arrData[9] = recordNumberCL;
        }

        return arrData;
    }


}
