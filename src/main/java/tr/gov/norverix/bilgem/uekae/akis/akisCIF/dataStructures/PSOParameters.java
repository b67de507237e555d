package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * P1P2 of PERFORM SECURITY OPERATION (00 2A P1 P2) per operation: P1 is the tag of the output and
 * P2 the tag of the input (ISO 7816-8). Each command class sets the pairs that its card uses.
 */
public class PSOParameters {

    /** Compute digital signature. */
    public P1P2 cds;
    /** Compute cryptographic checksum. */
    public P1P2 ccc;
    /** Verify cryptographic checksum. */
    public P1P2 vcc;
    /** Encipher. */
    public P1P2 enc;
    /** Decipher. */
    public P1P2 dec;
    /** Hash. */
    public P1P2 hash;
    /** Verify digital signature. */
    public P1P2 vds;
    /** Verify certificate. */
    public P1P2 cer;
}
