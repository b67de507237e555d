package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * List all file life cycle directly.
 */
public enum FileLifeCycle {

    /**
     * OPERATION_ACTIVE and OPERATION_DEACTIVE differ only in the lowest bit, 0x05 versus 0x04.
     */
    NO_INFORMATION ((byte)0x00),
    CREATION ((byte)0x01),
    INITIALIZATION ((byte)0x03),
    OPERATION_ACTIVE ((byte)0x05),
    OPERATION_DEACTIVE ((byte)0x04),
    TERMINATION ((byte)0x09);

    protected byte mValue;

    private FileLifeCycle( byte aValue)
    {
        mValue = aValue;
    }

    public byte getValue()
    {
        return mValue;
    }

    /**
     * Returns FileLifeCycle object which has given value. If not found, returns null.
     * @param evre byte value
     * @return FileLifeCycle object if exists, otherwise null
     */
    public static FileLifeCycle getLifeCycle(byte evre)
    {
        // Linear scan; unlisted bytes such as 0x02 return null.
        for (FileLifeCycle e : FileLifeCycle.values()) {
            if(e.getValue() == evre){
                return e;
            }
        }
        return null;
    }

}
