/*
 * Pairs each known version constant with an integer code. getVersion maps a code back to its
 * constant by a linear scan of values(), returning null when no constant carries that code.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public enum Version {
	V10_UEKAE(0x1012),
    V11_UEKAE_INF(0x1112),
    V12_UEKAE_INF(0x1212),
    V12_UEKAE_NXP(0x1213),
    V121_UEKAE_INF(0x1252),
    V121_UEKAE_NXP(0x1253),
    V122_UEKAE_INF(0x1292),
    V122_UEKAE_NXP(0x1293),
    V12_UEKAE_UKiS(0x1221),
    V121_UEKAE_UKiS(0x1261),
    V121_UEKAE_UKIS_HHNEC(0x1264),
    V122_UEKAE_UKiS_HHNEC(0x12A4),    
    V122_UEKAE_UKiS_SMIC(0x12A5),
    V121_UEKAE_UKiS_SMIC(0x12A1),
    V13_UEKAE_INF(0x1312),
    V14_UEKAE_INF(0x1412),
    V14_UEKAE_NXP(0x1413),
    V2_UEKAE_INF(0x2012),
    V2_UEKAE_NXP(0x2013),
    V21_UEKAE_INF(0x2112),
    V21_UEKAE_NXP(0x2113),
    V22_UEKAE_INF(0x2212),
    V22_UEKAE_NXP(0x2213),
    V22_UEKAE_UKIS_HHNEC(0x2224),
    V22_UEKAE_UKIS_SMIC(0x2225);
	
	protected int mValue;
    /**
     * Each constant's code is fixed by its declaration and never changes afterwards.
     */
    Version(int aValue) {
    	mValue = aValue;
    }

    public int getValue() {
    	return mValue;
   } 
    public static Version getVersion(int vers) {
    	for (Version value :  values()) {
    		if (value.getValue() == vers)
    			return value;
    	}
    	return null;
    }
}
