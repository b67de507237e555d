/*
 * Stand-in for the signature library's PolicyReader (tr.gov.norverix.uekae.esya.api), which can't
 * be had: reads a certificate validation policy.
 */
package tr.gov.norverix.uekae.esya.api.certificate.validation.policy;

import java.io.InputStream;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class PolicyReader {

    public static ValidationPolicy readValidationPolicy(InputStream in) throws ESYAException {
        throw new UnsupportedOperationException("issue 3: certificate validation");
    }
}
