/*
 * Stand-in for the signature library's XML signature Config (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the settings of XML signing and validation.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.config;

import java.io.IOException;
import java.io.InputStream;

import tr.gov.norverix.uekae.esya.api.signature.certval.CertValidationPolicies;
import tr.gov.norverix.uekae.esya.api.xmlsignature.C14nMethod;

public class Config {

    private final ValidationConfig validationConfig;
    private final TimestampConfig timestampConfig = new TimestampConfig();

    public Config(InputStream in) throws IOException {
        validationConfig = new ValidationConfig(new CertValidationPolicies(in));
    }

    public ValidationConfig getValidationConfig() {
        return validationConfig;
    }

    public TimestampConfig getTimestampConfig() {
        return timestampConfig;
    }

    public static class ValidationConfig {
        private final CertValidationPolicies certValidationPolicies;

        ValidationConfig(CertValidationPolicies certValidationPolicies) {
            this.certValidationPolicies = certValidationPolicies;
        }

        public CertValidationPolicies getCertValidationPolicies() {
            return certValidationPolicies;
        }
    }

    public static class TimestampConfig {
        private C14nMethod c14nMethod;

        public void setC14nMethod(C14nMethod c14nMethod) {
            this.c14nMethod = c14nMethod;
        }
    }
}
