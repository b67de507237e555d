package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * One child of a DF as GET DIRECTORY lists it: type, FID, name and access condition.
 */
public class DF_EF {

    public byte type;
    /**
     * FID is two bytes and name sixteen, both zero-filled until assigned.
     */
    public byte FID[] = new byte[2];
    public byte name[] = new byte[16];
    public byte erisimKosulu = (byte)0x00;

    public DF_EF() {
    }
}
