/*
 * Groups four access-rule bytes, each kept in its own FileAccessRule holder whose public value
 * field the constructor fills.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class FileAccessRules {

    public class FileAccessRule {
        public byte value;
    }

    public FileAccessRule PUBLIC_FILE = new FileAccessRule();
    public FileAccessRule PRIVATE_FILE = new FileAccessRule();
    public FileAccessRule UNDELETABLE_FILE = new FileAccessRule();
    public FileAccessRule OTHER = new FileAccessRule();

    /**
     * Arguments map in order to PUBLIC_FILE, PRIVATE_FILE, UNDELETABLE_FILE and OTHER, and no
     * value is checked.
     */
    public FileAccessRules(byte publicAccess,byte privateAccess,
                           byte undeletable,byte other) {
        PUBLIC_FILE.value = publicAccess;
        PRIVATE_FILE.value = privateAccess;
        UNDELETABLE_FILE.value = undeletable;
        OTHER.value = other;
    }
}
