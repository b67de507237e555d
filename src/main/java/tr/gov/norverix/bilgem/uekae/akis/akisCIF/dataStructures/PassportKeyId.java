package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * These are instance fields, not constants, so each object carries its own copy of the key IDs.
 */
public class PassportKeyId {
    /*
    Key Ids for Passport Keys
     */
    byte ACTIVE_AUTH = 0x01;    // Active Auth. Key ID
    byte BAC_ENC	 = 0x02;    // BAC ENC Key ID
    byte BAC_MAC     = 0x03;    // BAC MAC Key ID
}
