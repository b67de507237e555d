/*
 * Stand-in for the signature library's SignatureContainer (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a signed document and its signatures.
 */
package tr.gov.norverix.uekae.esya.api.signature;

import java.io.OutputStream;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public interface SignatureContainer {

    Signature createSignature(ECertificate certificate) throws ESYAException;

    List<Signature> getSignatures();

    void write(OutputStream out) throws ESYAException;
}
