/*
 * Stand-in for the signature library's SignatureFactory (tr.gov.norverix.uekae.esya.api), which can't
 * be had: reads signature containers by format.
 */
package tr.gov.norverix.uekae.esya.api.signature;

import java.io.InputStream;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.pades.PAdESContainer;

public class SignatureFactory {

    /** PAdES is the one format there is: the stream is read as a PDF. */
    public static SignatureContainer readContainer(SignatureFormat format, InputStream in, Context context) throws ESYAException {
        return new PAdESContainer(in, context);
    }
}
