package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * List manufacturers.
 */
public enum Manufacturer {

    NXP ("NXP"),
    INF ("INF"),
    YITAL ("YITAL"),
    HHNEC ("HHNEC"),
    SMIC ("SMIC");

    protected String mValue;

    private Manufacturer( String aValue)
    {
        mValue = aValue;
    }

    public String getValue()
    {
        return mValue;
    }

    /**
     * Returns Manufacturer object which has given version name. If not found, returns null.
     *
     * @param vers Version object
     * @return Manufacturer object if exists, otherwise null
     */
    public static Manufacturer getManufacturer(Version vers)
    {
        // Substring match on the version's name. The first manufacturer in declaration order wins.
        // A null vers throws NullPointerException.
        for (Manufacturer e : Manufacturer.values()) {
            String str = vers.name();
            if(str.contains(e.getValue())){
                return e;
            }
        }
        return null;
    }

}
