package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Encodes a File Descriptor Byte. Record length and count stay -1 unless a fixed-record
 * constructor sets them.
 */
public class FDB {
    private FileDescriptor fd;
    private byte dataCodingByte = (byte)0x00;
    private int recordLength = -1;
    private int recordNumber = -1;

    /**
     * Constructor for FDB objects that are used by files having a FileDescriptor other than FixedRecord or FixedCycRecord.
     *
     * @param fileDescriptor File Descriptor, must not be FixedRecord or FixedCycRecord.
     */
    public FDB(FileDescriptor fileDescriptor) {
        // Fixed record types need a record length, so they must use another constructor.
        if ((FileDescriptor.FixedRecord == fileDescriptor) || (FileDescriptor.FixedCycRecord == fileDescriptor)) {
            throw new RuntimeException("Requires more parameters.");
        }

        fd = fileDescriptor;
    }

    /**
     * Constructor for FDB objects that are used by files having FileDescriptor FixedRecord.
     *
     * @param fileDescriptor    File Descriptor, must be FixedRecord.
     * @param recordLength      Length of each record.
     */
    public FDB(FileDescriptor fileDescriptor, int recordLength) {
        // Only FixedRecord may omit the record count. FixedCycRecord needs the three-argument
        // constructor.
        if (FileDescriptor.FixedRecord != fileDescriptor) {
            throw new RuntimeException("Invalid parameter");
        }

        fd = fileDescriptor;

        if (recordLength > 0) {
            this.recordLength = recordLength;
        } else {
            throw new RuntimeException("Invalid parameter");
        }
    }

    /**
     * Constructor for FDB objects that are used by files having FileDescriptor FixedRecord or FixedCycRecord. This constructor sets optional values also.
     *
     * @param fileDescriptor    File Descriptor, must be FixedRecord or FixedCycRecord.
     * @param recordLength      Length of each record.
     * @param recordNumber      Number of records.
     */
    public FDB(FileDescriptor fileDescriptor, int recordLength, int recordNumber) {
         if ((FileDescriptor.FixedRecord != fileDescriptor) && (FileDescriptor.FixedCycRecord != fileDescriptor)) {
             throw new RuntimeException("Invalid parameter");
         }

        fd = fileDescriptor;

         if (recordLength > 0) {
             this.recordLength = recordLength;
             if (recordNumber > 0) {
                 this.recordNumber = recordNumber;
             } else {
                 throw new RuntimeException("Invalid parameter");
             }
         } else {
             throw new RuntimeException("Invalid parameter");
         }
    }

    /**
     * Converts created FDB object into byte array representation.
     *
     * @return Byte array representation.
     */
    public byte[] toByteArray() {
        // Layout: descriptor byte, then data coding byte and record length, then record count. For
        // example a FixedRecord length 32 gives 02 00 20. Adding count 10 gives 02 00 00 20 0A.
        byte[] arrData;
        // With no record length, the output is the single descriptor byte.
        int len = 1;
        byte[] bLen;

        if (recordLength > 0) {
            bLen = intToByteArray(recordLength);
            len = 2 + bLen.length;
            if (recordNumber > 0) {
                // record length always takes two bytes when a record number follows
                bLen = intToByteArray(recordNumber);
                len = 4 + bLen.length;
            }
        }

        arrData = new byte[len];
        arrData[0] = fd.getValue();

        if (recordLength > 0) {
            arrData[1] = dataCodingByte;
            bLen = intToByteArray(recordLength);
            System.arraycopy(bLen, 0, arrData, 2, bLen.length);

            if (recordNumber > 0) {
                bLen = intToByteArray(recordLength);
                // A one-byte length is left-padded with 0x00 so the count always starts at index
                // 4.
                if (bLen.length == 1) {
                    arrData[2] = 0x00;
                    arrData[3] = bLen[0];
                } else {
                    System.arraycopy(bLen, 0, arrData, 2, bLen.length);
                }
                bLen = intToByteArray(recordNumber);
                System.arraycopy(bLen, 0, arrData, 4, bLen.length);
            }
        }

        return arrData;
    }

    /**
     * Converts given integer value into byte array representation. Values below 256 take one byte, others two bytes.
     *
     * @param len   Integer value that is desired to convert into byte array.
     * @return  Byte array representation of given value
     */
    protected byte[] intToByteArray(int len) {
        byte[] data;

        // For example 200 gives 0xC8, and 300 gives 0x01 0x2C, high byte first.
        if (len < 256) {
            data = new byte[1];
            data[0] = (byte)(len);
        } else {
            data = new byte[2];
            data[0] = (byte)(len >> 8);
            data[1] = (byte)(len);
        }

        return data;
    }


}
