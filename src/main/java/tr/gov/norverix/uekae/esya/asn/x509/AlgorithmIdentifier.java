package tr.gov.norverix.uekae.esya.asn.x509;

/**
 * Holds only the flag that the loops of this package read: when set, they stop after one element.
 **/
public class AlgorithmIdentifier {
    public static final boolean b = false;
}
