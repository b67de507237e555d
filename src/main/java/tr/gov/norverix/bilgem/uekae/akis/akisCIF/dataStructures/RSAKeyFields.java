package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Components of an RSA key as big-endian byte arrays, for the cards that write keys field by field.
 */
public class RSAKeyFields {

    public byte[] public_Exponent;
    public byte[] modBytes;
    public byte[] prime_1;
    public byte[] prime_2;
    public byte[] exponent_1;
    public byte[] exponent_2;
    public byte[] coefficient;
}
