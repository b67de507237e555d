package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import java.util.List;

public class DF extends DF_EF {
    /**
     * FID is two bytes and name sixteen, both zero-filled until assigned.
     */
    public byte FID[] = new byte[2];
    public byte name[] = new byte[16];
    public byte erisimKosulu = (byte)0x00;

    public boolean isSecure = false;

    /**
     * The lists stay null unless assigned, so the getters may return null rather than empty lists.
     */
    private List<AkisKey> keyList = null;
    private List<EF> fileList = null;
    private List<DF> folderList = null;

    /**
     * Returns list of EFs in this DF
     *
     * @return list of EFs
     */
    public List<EF> getEFs()
    {
        return fileList;
    }

    /**
     * Returns list of keys in this DF
     *
     * @return list of AkisKeys
     */
    public List<AkisKey> getKeys()
    {
        return keyList;
    }

    /**
     * Returns list of DFs in this DF
     *
     * @return list of DFs
     */
    public List<DF> getDFs()
    {
        return folderList;
    }

}
