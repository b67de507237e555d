package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * This enum holds the values of file levels.
 */
public enum FileLevel {
    /**
     * DF is 0 and EF is 1; getValue returns these, not names.
     */
    DF (0),
    EF (1);

    protected int mValue;

    private FileLevel( int aValue)
    {
        mValue = aValue;
    }

    public int getValue()
    {
        return mValue;
    }
}
