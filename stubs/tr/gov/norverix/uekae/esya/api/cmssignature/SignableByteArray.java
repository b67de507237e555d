/*
 * Stand-in for the signature library's SignableByteArray (tr.gov.norverix.uekae.esya.api), which can't
 * be had: content to be signed, held in memory.
 */
package tr.gov.norverix.uekae.esya.api.cmssignature;

public class SignableByteArray {

    private final byte[] content;

    public SignableByteArray(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
