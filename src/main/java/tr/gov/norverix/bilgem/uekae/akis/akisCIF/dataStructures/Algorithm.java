/*
 * Pairs each algorithm constant with a fixed integer code, 1 through 7 in declaration order,
 * returned by getValue.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public enum Algorithm {

    PKCS_1_5 (1),
    PKCS_PSS (2),
    ISO_9796_2_S_1 (3),
    ISO_9796_2_S_2 (4),
    OAEP (5),
    SHA_1 (6),
    SHA_256 (7);

    protected int mValue;

    private Algorithm( int aValue)
    {
        mValue = aValue;
    }

    public int getValue()
    {
        return mValue;
    }

}
