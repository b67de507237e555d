/*
 * Stand-in for the signature library's ConfigurationException (tr.gov.norverix.uekae.esya.api), which can't
 * be had: thrown when a signature configuration can't be read.
 */
package tr.gov.norverix.uekae.esya.api.signature.config;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class ConfigurationException extends ESYAException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
