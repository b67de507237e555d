/*
 * Stand-in for the signature library's PolicyReader (tr.gov.norverix.uekae.esya.api), which can't
 * be had: reads a certificate validation policy, a properties text whose certificate.finder and trusted.certificate.finder name the finder classes.
 */
package tr.gov.norverix.uekae.esya.api.certificate.validation.policy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import tr.gov.norverix.uekae.esya.api.certificate.validation.find.certificate.CertificateFinder;
import tr.gov.norverix.uekae.esya.api.certificate.validation.find.certificate.trusted.TrustedCertificateFinder;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class PolicyReader {

    public static ValidationPolicy readValidationPolicy(InputStream in) throws ESYAException {
        Properties properties = new Properties();
        try {
            properties.load(in);
            return new ValidationPolicy(
                    (CertificateFinder) newInstance(properties, "certificate.finder"),
                    (TrustedCertificateFinder) newInstance(properties, "trusted.certificate.finder"));
        } catch (IOException | ReflectiveOperationException | ClassCastException | NullPointerException e) {
            throw new ESYAException("Invalid validation policy", e);
        }
    }

    private static Object newInstance(Properties properties, String key) throws ReflectiveOperationException {
        return Class.forName(properties.getProperty(key).trim()).getDeclaredConstructor().newInstance();
    }
}
