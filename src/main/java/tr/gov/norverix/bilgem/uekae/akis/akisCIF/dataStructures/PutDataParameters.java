package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * P1P2 of PUT DATA (00 DA P1 P2) per value. The command classes set the pairs their card uses;
 * these defaults are the ones CommandsV14 and CommandsV20 set.
 */
public class PutDataParameters {

    public P1P2 flag1 = new P1P2((byte) 0x01, (byte) 0x01);
    public P1P2 flag2 = new P1P2((byte) 0x01, (byte) 0x02);
    public P1P2 cardTag = new P1P2((byte) 0x01, (byte) 0x03);
    public P1P2 configuration1 = new P1P2((byte) 0x01, (byte) 0x04);
    public P1P2 configuration2 = new P1P2((byte) 0x01, (byte) 0x05);
    public P1P2 flag3 = new P1P2((byte) 0x01, (byte) 0x06);
    public P1P2 bacErrorInfo = new P1P2((byte) 0x01, (byte) 0x07);
    public P1P2 AtsPrivateSpaceInfo = new P1P2((byte) 0x01, (byte) 0x09);
    public P1P2 userInfo = new P1P2((byte) 0x01, (byte) 0x09);
    public P1P2 cardLabel = new P1P2((byte) 0x01, (byte) 0x06);
    public P1P2 setBaudRate = new P1P2((byte) 0x01, (byte) 0x0A);
    public P1P2 company = new P1P2((byte) 0x01, (byte) 0x0D);
    public P1P2 applicationUnit = new P1P2((byte) 0x01, (byte) 0x0E);
    public P1P2 cardSerialNumber = new P1P2((byte) 0x01, (byte) 0x0F);
    public P1P2 currentDate = new P1P2((byte) 0x01, (byte) 0x10);
    public P1P2 atrOptionalBytes = new P1P2((byte) 0x01, (byte) 0x11);
}
