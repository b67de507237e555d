/*
 * Stand-in for the signature library's Signature (tr.gov.norverix.uekae.esya.api), which can't
 * be had: one signature of a container.
 */
package tr.gov.norverix.uekae.esya.api.signature;

import java.util.Calendar;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;

public interface Signature {

    void setSigningTime(Calendar signingTime);

    void sign(BaseSigner signer) throws ESYAException;

    SignatureValidationResult verify() throws ESYAException;
}
