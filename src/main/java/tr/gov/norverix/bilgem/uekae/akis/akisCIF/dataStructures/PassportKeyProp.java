package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * These are instance fields, not constants, so every object holds its own copy of both values.
 */
public class PassportKeyProp {
    byte DELETABLE = 0x00;      // Key can be deleted

    byte UNDELETABLE = 0x01;    // Key cannot be deleted
}
