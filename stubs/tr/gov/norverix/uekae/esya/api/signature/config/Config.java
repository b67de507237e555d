/*
 * Stand-in for the signature library's signature Config (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the settings of PAdES and CAdES signing and validation.
 */
package tr.gov.norverix.uekae.esya.api.signature.config;

import java.io.IOException;
import java.io.InputStream;

import tr.gov.norverix.uekae.esya.api.signature.certval.CertValidationPolicies;

public class Config {

    private final CertValidationPolicies certificateValidationPolicies;

    public Config(InputStream in) throws ConfigurationException {
        try {
            certificateValidationPolicies = new CertValidationPolicies(in);
        } catch (IOException e) {
            throw new ConfigurationException("Invalid configuration", e);
        }
    }

    public CertValidationPolicies getCertificateValidationPolicies() {
        return certificateValidationPolicies;
    }
}
