/*
 * Stand-in for the signature library's SignatureFactory (tr.gov.norverix.uekae.esya.api), which can't
 * be had: reads signature containers by format.
 */
package tr.gov.norverix.uekae.esya.api.signature;

import java.io.InputStream;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class SignatureFactory {

    public static SignatureContainer readContainer(SignatureFormat format, InputStream in, Context context) throws ESYAException {
        throw new UnsupportedOperationException("issue 4: PDF and CAdES jobs");
    }
}
