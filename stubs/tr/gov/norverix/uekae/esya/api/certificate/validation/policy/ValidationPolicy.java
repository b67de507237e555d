/*
 * Stand-in for the signature library's ValidationPolicy (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a certificate validation policy read by PolicyReader.
 */
package tr.gov.norverix.uekae.esya.api.certificate.validation.policy;

public class ValidationPolicy {
}
