/*
 * Stand-in for the signature library's EParameters (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the names of the CMS signing parameters.
 */
package tr.gov.norverix.uekae.esya.api.cmssignature.attribute;

public class EParameters {

    public static final String P_VALIDATE_CERTIFICATE_BEFORE_SIGNING = "P_VALIDATE_CERTIFICATE_BEFORE_SIGNING";

    /** The ValidationPolicy that P_VALIDATE_CERTIFICATE_BEFORE_SIGNING validates the certificate by. */
    public static final String P_CERT_VALIDATION_POLICY = "P_CERT_VALIDATION_POLICY";
}
