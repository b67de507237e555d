package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * This enum holds the common life cycle values of the card.
 */
public enum LifeCycle {

    ACTIVATION(0),
    PRODUCTION (0x50),
    INITIALIZATION (0x55),
    PERSONALIZATION (0x5A),
    /**
     * The byte cast sign-extends, so these store negative ints. For example 0xA5 is stored as -91.
     */
    OPERATION ((byte) 0xA5),
    MANAGEMENT ((byte) 0xA0),
    DEATH ((byte) 0xAA);

    protected int mValue;

    private LifeCycle(int aValue)
    {
        mValue = aValue;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * Returns LifeCycle object which has given value. If not found, returns null.
     * @param evre int value
     * @return LifeCycle object if exists, otherwise null
     */
    public static LifeCycle getLifeCycle(int evre)
    {
        // Compares the int exactly. Passing 0xA5 as 165 finds nothing; the sign-extended -91
        // matches OPERATION.
        for (LifeCycle e : LifeCycle.values()) {
            if(e.getValue() == evre){
                return e;
            }
        }
        return null;
    }
}
