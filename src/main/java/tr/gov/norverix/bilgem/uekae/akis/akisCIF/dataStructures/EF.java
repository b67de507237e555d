package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.TLVParser;

/**
 * Only fileLength is parsed from the FCI. The other public fields keep their defaults.
 */
public class EF extends DF_EF{

    public byte FID[] = new byte[2];
    public byte name[] = new byte[16];
    public byte erisimKosulu = (byte)0x00;
    public byte type;

    public int fileLength;
    /**
     * Value of main tag 0x6F
     */
    public static byte MAIN_TAG = 0x6F;

    /**
     * Value of tag for the length of the ROM memory allocated
     */
    public static byte FILE_LENGTH_TAG = (byte) 0x80;

    /**
     * If passed parameter is proper FCI, this constructor will parse it and fill the file length.
     * Otherwise, the file length stays unset.
     *
     * @param fciData  FCI data
     */
    public EF(byte[] fciData) {
        if(fciData != null && fciData.length > 0 ) {
            // The file length comes from tag 0x80 nested inside tag 0x6F.
            byte[] fileProperties = TLVParser.getTagData(fciData, MAIN_TAG);
            byte[] fileLengthData = TLVParser.getTagData(fileProperties, FILE_LENGTH_TAG);
            if (fileLengthData != null) {
                // Big-endian from the first two value bytes. For example 0x01 0x00 gives 256.
                // Without tag 0x80, fileLength stays 0.
                fileLength = (fileLengthData[0] & 0xff) << 8 | (fileLengthData[1] & 0xff);
            }
        }
    }

    public int getFileLength() {
        return fileLength;
    }
}
