package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * P1P2 of PERFORM SECURITY OPERATION (00 2A P1 P2) per operation: P1 is the tag of the output and
 * P2 the tag of the input (ISO 7816-8). The command classes set the pairs their card uses, e.g.
 * CommandsV20 decrypts with 80 82 where the default is 80 86.
 */
public class PSOParameters {

    /** Compute digital signature: output 9E, input 9A. */
    public P1P2 cds = new P1P2((byte) 0x9E, (byte) 0x9A);
    /** Compute cryptographic checksum: output 8E, input 80. */
    public P1P2 ccc = new P1P2((byte) 0x8E, (byte) 0x80);
    /** Verify cryptographic checksum: input A2. */
    public P1P2 vcc = new P1P2((byte) 0x00, (byte) 0xA2);
    /** Encipher: output 86, input 80. */
    public P1P2 enc = new P1P2((byte) 0x86, (byte) 0x80);
    /** Decipher: output 80, input 86. */
    public P1P2 dec = new P1P2((byte) 0x80, (byte) 0x86);
    /** Hash: output 90, input 80. */
    public P1P2 hash = new P1P2((byte) 0x90, (byte) 0x80);
    /** Verify digital signature: input A8. */
    public P1P2 vds = new P1P2((byte) 0x00, (byte) 0xA8);
    /** Verify certificate: input AE. */
    public P1P2 cer = new P1P2((byte) 0x00, (byte) 0xAE);
}
