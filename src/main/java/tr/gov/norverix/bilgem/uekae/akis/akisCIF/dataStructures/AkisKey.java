package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * One entry of a card's key list: the key ID and the kind of key stored under it.
 */
public class AkisKey {

    public byte keyID;
    public KeyType type;

    public AkisKey(byte keyID, KeyType type) {
        this.keyID = keyID;
        this.type = type;
    }
}
