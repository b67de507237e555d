/*
 * Stand-in for the signature library's CertValidationPolicies (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the validation policies of a configuration, by name.
 */
package tr.gov.norverix.uekae.esya.api.signature.certval;

import java.util.HashMap;
import java.util.Map;

import tr.gov.norverix.uekae.esya.api.certificate.validation.policy.ValidationPolicy;

public class CertValidationPolicies {

    private final Map<String, ValidationPolicy> policies = new HashMap<>();

    public void register(String name, ValidationPolicy policy) {
        policies.put(name, policy);
    }

    public ValidationPolicy getPolicy(String name) {
        return policies.get(name);
    }
}
