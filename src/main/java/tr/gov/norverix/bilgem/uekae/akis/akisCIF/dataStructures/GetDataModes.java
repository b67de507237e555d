package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * P2 codes of GET DATA (00 CA 01 P2). The command classes tell the modes apart by value, so every
 * code is distinct. Values that can also be written keep the P2 of their PUT DATA (01 P2). atr is
 * not final: CommandsV14 sets it to 0x0C, which no other mode uses.
 */
public class GetDataModes {

    public static byte copyright = (byte) 0x01;
    public static byte chip = (byte) 0x02;
    public static byte atr = (byte) 0x03;
    public static byte memory = (byte) 0x04;
    public static byte cardType = (byte) 0x05;
    public static byte cardLabel = (byte) 0x06;
    public static byte system = (byte) 0x07;
    public static byte romCheckSum = (byte) 0x08;
    public static byte userInfo = (byte) 0x09;
    public static byte versionInfo = (byte) 0x0B;
    public static byte company = (byte) 0x0D;
    public static byte applicationUnit = (byte) 0x0E;
    public static byte cardSerialNumber = (byte) 0x0F;
    public static byte currentDate = (byte) 0x10;
    public static byte atrOptionalBytes = (byte) 0x11;
    public static byte serialNumber = (byte) 0x12;
    public static byte oaoaPublicKey = (byte) 0x13;
    public static byte gemKeySeeds = (byte) 0x14;
}
