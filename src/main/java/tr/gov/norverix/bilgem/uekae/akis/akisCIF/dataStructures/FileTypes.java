/*
 * Holds four file-type bytes for binary, record, recordRing and recordTLV, each kept in its own
 * FileType holder.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class FileTypes {

    public class FileType {
        public byte value;
    }

    public FileType binary = new FileType();
    public FileType record = new FileType();
    public FileType recordRing = new FileType();
    public FileType recordTLV = new FileType();

    /**
     * Arguments are stored in declaration order without any validation.
     */
    public FileTypes(byte bin,byte rec,byte recRing,byte recTLV) {
        binary.value = bin;
        record.value = rec;
        recordRing.value = recRing;
        recordTLV.value = recTLV;
    }
}
