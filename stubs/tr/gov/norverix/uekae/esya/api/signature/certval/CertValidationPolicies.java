/*
 * Stand-in for the signature library's CertValidationPolicies (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the validation policies of a configuration, by name; the configuration names the one that validation uses.
 */
package tr.gov.norverix.uekae.esya.api.signature.certval;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import tr.gov.norverix.uekae.esya.api.certificate.validation.policy.ValidationPolicy;

public class CertValidationPolicies {

    private final Map<String, ValidationPolicy> policies = new HashMap<>();
    private final String defaultPolicyName;

    /**
     * Reads the configuration text (properties) whose certificate.validation.policy names the
     * registered policy that validation uses.
     */
    public CertValidationPolicies(InputStream config) throws IOException {
        Properties properties = new Properties();
        properties.load(config);
        defaultPolicyName = properties.getProperty("certificate.validation.policy");
    }

    public void register(String name, ValidationPolicy policy) {
        policies.put(name, policy);
    }

    public ValidationPolicy getDefaultPolicy() {
        return policies.get(defaultPolicyName);
    }
}
