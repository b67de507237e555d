/*
 * Carries a card status word as a CardException whose message is the word in lower-case hex plus
 * its CardErrorMessages description, e.g. 0x6A82 gives "6a82 DOSYA_YOK_HATASI".
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

import javax.smartcardio.CardException;

public class AkisException extends CardException {
	public long mAkisErrorCode;

	public AkisException(long akisErrorCode) {
		super(Integer.toHexString((int)akisErrorCode) + " " + CardErrorMessages.getAkisErrorMessage(akisErrorCode));
		this.mAkisErrorCode = akisErrorCode;
	}
	
	public long getErrorCode() {
		return mAkisErrorCode;
	}
	
}
