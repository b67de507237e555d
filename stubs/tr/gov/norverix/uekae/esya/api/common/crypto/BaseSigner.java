/*
 * Stand-in for the signature library's BaseSigner (tr.gov.norverix.uekae.esya.api), which can't
 * be had: whatever gives the signature value over the bytes handed to it.
 */
package tr.gov.norverix.uekae.esya.api.common.crypto;

import java.security.spec.AlgorithmParameterSpec;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public interface BaseSigner {

    AlgorithmParameterSpec getAlgorithmParameterSpec();

    String getSignatureAlgorithmStr();

    byte[] sign(byte[] data) throws ESYAException;
}
