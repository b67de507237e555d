package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * File identifiers fixed by ISO 7816-4.
 */
public class FileIDs {

    /**
     * Master File.
     */
    public static final byte[] MF = {(byte) 0x3F, (byte) 0x00};
}
