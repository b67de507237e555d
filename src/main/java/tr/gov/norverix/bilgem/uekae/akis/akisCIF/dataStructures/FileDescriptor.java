package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Each constant's byte is unique, so a lookup by value has at most one match.
 */
public enum FileDescriptor {

    DedicatedFile ((byte)0x38),
    Binary ((byte)0x01),
    FixedRecord ((byte)0x02),
    VarRecord ((byte)0x04),
    FixedCycRecord ((byte)0x06);

    protected byte mValue;

    private FileDescriptor( byte aValue)
    {
        mValue = aValue;
    }

    public byte getValue()
    {
        return mValue;
    }

    /**
     * Returns FileDescriptor object which has given value. If not found, returns null.
     * @param fd byte value
     * @return FileDescriptor object if exists, otherwise null
     */
    public static FileDescriptor getFileDescriptor(byte fd)
    {
        // Linear scan; an unlisted byte such as 0x03 returns null.
        for (FileDescriptor e : FileDescriptor.values()) {
            if(e.getValue() == fd){
                return e;
            }
        }
        return null;
    }

}
