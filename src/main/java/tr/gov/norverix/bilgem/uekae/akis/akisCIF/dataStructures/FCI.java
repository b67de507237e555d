package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.TLVParser;

public class FCI {



    protected byte[] fileProperties;

    /**
     * -1 means the length is unset. The creating constructor keeps it when fileLen is not
     * positive.
     */
    protected int fileLength = -1;
    protected byte[] FDB = null;
    protected byte[] FID = null;
    protected byte[] DFName = null;
    protected byte[] FCI_FID = null;
    protected byte SFI = 0x00;
    protected ARR ARR = null;
    public static byte FCI_6F = 0x6F;
    public static byte FCP_62 = 0x62;

    /**
     * Default constructor that does nothing. User is supposed to be set variables seperately.
     */
    public FCI() {
        fileProperties = null;
    }
    /**
     * If passed parameter is proper FCI, this constructor will parse it and fill the variables.
     *
     * @param  TLVData  FCI data
     */
    public FCI (byte[] TLVData) {

        if(TLVData != null && TLVData.length > 0) {
            // A 0x6F wrapper is preferred; 0x62 is tried only when 0x6F is absent.
            fileProperties = TLVParser.getTagData(TLVData, FCI_6F);

            if(fileProperties == null) {
                fileProperties = TLVParser.getTagData(TLVData, FCP_62);
            }

            if(fileProperties != null) {
                byte[] value = TLVParser.getTagData(fileProperties, EF.FILE_LENGTH_TAG);
                if (value != null) {
                    // Two bytes big-endian. For example 0x00 0x80 gives 128.
                    fileLength = (value[0] & 0xff) << 8 | (value[1] & 0xff);
                }

                FDB = TLVParser.getTagData(fileProperties, (byte) 0x82);
                FID = TLVParser.getTagData(fileProperties, (byte) 0x83);

                DFName = TLVParser.getTagData(fileProperties, (byte) 0x84);

                FCI_FID = TLVParser.getTagData(fileProperties, (byte) 0x87);

                value = TLVParser.getTagData(fileProperties, (byte) 0x88);
                if (value != null) {
                    // The SFI sits in the top five bits. For example 0x08 gives 1 and 0xF8 gives
                    // 31.
                    SFI = (byte) ((value[0] >> 3) & 0x1F);
                }

                value = TLVParser.getTagData(fileProperties, (byte) 0xA1);
                if (value != null) {
                    // ARR keeps the parsed object from tag 0xA1. Its constructor expects five or
                    // ten bytes there.
                    ARR = new ARR(value);
                }
            }
        }
    }

    /**
     * Constructor for creating FCI. When creating the FCI, SFI value, DFName&FID and ARR is required.
     *
     * @param fileLen   File length, optional.
     * @param fdb       FDB, required.
     * @param fid       FID, required when SFI is not set. If it already set, optional.
     * @param dfName    DFName, required when FID is not set. If it already set, optional.
     * @param fci_fid   FCI FID, optional.
     * @param sfi       Short file identifier, required when FID is not set
     * @param arr       ARR, required.
     */
    public FCI(int fileLen,FDB fdb, byte[] fid, byte[] dfName, byte[] fci_fid, byte sfi, ARR arr) {
        // A non-null fid always passes. Without fid, both dfName and a non-zero sfi are required.
        if((dfName == null && fid == null)||(sfi == 0x00 && fid == null)) {
            throw new RuntimeException("Invalid parameter");
        }

        if(fileLen > 0) {
            fileLength = fileLen;
        }
        // A null fdb or arr throws NullPointerException before these checks.
        if(fdb.toByteArray() != null) {
            FDB = fdb.toByteArray();
        } else {
            throw new RuntimeException("Invalid parameter");
        }

        if(fid != null) {
            FID = new byte[fid.length];
            System.arraycopy(fid, 0, FID, 0, fid.length);
        }

        if(dfName != null) {
            DFName = new byte[dfName.length];
            System.arraycopy(dfName, 0, DFName, 0, dfName.length);
        }

        if(fci_fid != null) {
            FCI_FID = new byte[fci_fid.length];
            System.arraycopy(fci_fid, 0, FCI_FID, 0, fci_fid.length);
        }

        if(sfi != 0x00) {
            // Stored in encoded form, shifted left by three. For example 1 becomes 0x08. Parsing
            // instead stores the unshifted value, so getSFI differs by source.
            SFI = (byte)(sfi << 3);
        }

        if(arr.toByteArray()!= null) {
            // Kept by reference; byte arrays above are copied.
            ARR = arr;
        } else {
            throw new RuntimeException("Invalid parameter");
        }
    }

    /**
     * Sets FCI for this FCI object. May be used to seperate parsing and creating actions.
     *
     * @param TLVData FCI data
     */
    public void setFCI(byte[] TLVData) {
        // Same parsing as the parsing constructor. fileLength, SFI and ARR keep earlier values
        // when their tags are absent, but FDB, FID, DFName and FCI_FID are overwritten, possibly
        // with null.
        if(TLVData != null && TLVData.length > 0) {
            fileProperties = TLVParser.getTagData(TLVData, FCI_6F);

            if(fileProperties == null) {
                fileProperties = TLVParser.getTagData(TLVData, FCP_62);
            }
            if(fileProperties != null) {
                byte[] value = TLVParser.getTagData(fileProperties, EF.FILE_LENGTH_TAG);
                if (value != null) {
                    fileLength = (value[0] & 0xff) << 8 | (value[1] & 0xff);
                }

                FDB = TLVParser.getTagData(fileProperties, (byte) 0x82);

                FID = TLVParser.getTagData(fileProperties, (byte) 0x83);

                DFName = TLVParser.getTagData(fileProperties, (byte) 0x84);

                FCI_FID = TLVParser.getTagData(fileProperties, (byte) 0x87);

                value = TLVParser.getTagData(fileProperties, (byte) 0x88);
                if (value != null) {
                    SFI = (byte) ((value[0] >> 3) & 0x1F);
                }

                value = TLVParser.getTagData(fileProperties, (byte) 0xA1);
                if (value != null) {
                    ARR = new ARR(value);
                }
            }
        }

    }
    /**
     * Returns ROM memory allocated for file.
     *
     * @return Returns ROM memory allocated for the file.
     */
    public int getFileLength() {
        return fileLength;
    }
    /**
     * Sets ROM memory allocated for file.
     *
     * @param length The length of allocated memory.
     */
    public void setFileLength(int length) {
        fileLength = length;
    }

    /**
     * Returns File Descriptor Byte.
     *
     * @return FDB.
     */
    public byte[] getFDB() {
        // Returns the internal array, not a copy.
        return FDB;
    }

    /**
     * Sets File Descriptor Byte.
     *
     * @param fdb
     */
    public void setFDB(FDB fdb) {
        this.FDB = fdb.toByteArray();
    }

    /**
     * Returns File Indetifier.
     *
     * @return FID.
     */
    public byte[] getFID() {
        return FID;
    }

    /**
     * Sets File Indetifier.
     *
     * @param fid
     */
    public void setFID(byte[] fid) {
        this.FID = new byte[fid.length];
        System.arraycopy(fid, 0, FID, 0, fid.length);
    }

    /**
     * Returns Data Field name.
     *
     * @return Data Field name.
     */
    public byte[] getDFName() {
        return DFName;
    }
    /**
     * Sets File Data Field name.
     *
     * @param name
     */
    public void setDFName(byte[] name) {
        this.DFName = new byte[name.length];
        System.arraycopy(name, 0, DFName, 0, name.length);
    }

    /**
     * Returns File Control Information File Indetifier.
     *
     * @return FID.
     */
    public byte[] getFCI_FID() {
        return FCI_FID;
    }

    /**
     * Sets File Control Information File Indetifier.
     *
     * @param fci_fid
     */
    public void setFCI_FID(byte[] fci_fid) {
        this.FCI_FID = new byte[fci_fid.length];
        System.arraycopy(fci_fid, 0, FCI_FID, 0, fci_fid.length);
    }

    /**
     * Returns Short file identifier.
     *
     * @return SFI.
     */
    public byte getSFI() {
        return SFI;
    }

    /**
     * Sets Short file identifier.
     *
     * @param sfi
     */
    public void setSFI(byte sfi) {
        // Shifted left by three like the creating constructor. For example 2 is stored as 0x10.
        this.SFI = (byte)(sfi << 3);
    }

    /**
     * Returns ARR object.
     *
     * @return ARR object.
     */
    public ARR getARR() {
        return ARR;
    }

    /**
     * Sets ARR object.
     *
     * @param arr
     */
    public void setARR(ARR arr) {
        this.ARR = arr;
    }

    /**
     * Returns TLV tag value. To get value, FCI must be previously set or created.
     *
     * @param tag The tag that its value will be returned.
     * @return Returns value of the tag.
     */
    public byte[] getTagValue(byte tag) {
        // fileProperties is null after the default or creating constructor, so this reads parsed
        // data only.
        return TLVParser.getTagData(fileProperties, tag);
    }

    /**
     * Returns TLV tag value.
     *
     * @param TLVData FCI data.
     * @param tag The tag that its value will be returned.
     * @return Returns value of the tag.
     */
    public byte[] getTagValue(byte[] TLVData, byte tag) {
        return TLVParser.getTagData(TLVData, tag);
    }

}
