package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * P1P2 of PUT DATA (00 DA P1 P2) per value. Each command class sets the pairs that its card uses.
 */
public class PutDataParameters {

    public P1P2 flag1;
    public P1P2 flag2;
    public P1P2 cardTag;
    public P1P2 configuration1;
    public P1P2 configuration2;
    public P1P2 flag3;
    public P1P2 bacErrorInfo;
    public P1P2 AtsPrivateSpaceInfo;
    public P1P2 userInfo;
    public P1P2 cardLabel;
    public P1P2 setBaudRate;
    public P1P2 company;
    public P1P2 applicationUnit;
    public P1P2 cardSerialNumber;
    public P1P2 currentDate;
    public P1P2 atrOptionalBytes;
}
