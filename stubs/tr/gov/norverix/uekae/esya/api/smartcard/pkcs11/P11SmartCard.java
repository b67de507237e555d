/*
 * Stand-in for the signature library's P11SmartCard (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a PKCS#11 session on a smart card. It hands on to the project's own PKCS11Functions (the
 * AKIS command library), which works through the PC/SC reader list.
 */
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.smartcardio.CardException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.PKCS11Functions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.crypto.alg.SignatureAlg;

/**
 * An AKIS card (the only card type) in one of the PC/SC readers. Slots are numbered from 1 in the
 * reader list's order.
 */
public class P11SmartCard {

    private final Functions smartCard;

    public P11SmartCard(CardType cardType) throws CertificateException {
        smartCard = new Functions();
    }

    /** The card library's PKCS#11 subset, for the slot list. */
    public PKCS11Functions getSmartCard() {
        return smartCard;
    }

    public void openSession(long slot) throws Exception {
        smartCard.openSession(slot);
    }

    /** A PIN that the card refuses (its status word, e.g. 63Cx) becomes LoginException. */
    public void login(String pin) throws LoginException, CardException, UnsupportedVersionException {
        try {
            smartCard.login(pin);
        } catch (AkisException e) {
            throw new LoginException("The card refused the PIN: " + e.getMessage(), e);
        }
    }

    public List<byte[]> getSignatureCertificates() throws CardException, CertificateException {
        return smartCard.getSignatureCertificates();
    }

    public void closeSession() throws CardException {
        smartCard.closeSession();
    }

    /**
     * A signer with the card key of a certificate that getSignatureCertificates returned: it hashes
     * the data with SHA-256 and has the card sign the DER DigestInfo of that hash (PKCS#1 v1.5) by
     * its version's sign command. The key ID is the certificate's 1-based place among the
     * certificates read (PKCS11Functions' serialCertID), so the key of the certificate in 2F10 is key 1.
     */
    public BaseSigner getSigner(X509Certificate certificate, String signatureAlgorithm) {
        if (!SignatureAlg.RSA_SHA256.getName().equals(signatureAlgorithm)) {
            throw new IllegalArgumentException("Unsupported signature algorithm " + signatureAlgorithm);
        }
        Integer keyID = smartCard.keyID(certificate);
        if (keyID == null) {
            throw new IllegalArgumentException("Not a signature certificate read from the card");
        }
        return new BaseSigner() {
            @Override
            public AlgorithmParameterSpec getAlgorithmParameterSpec() {
                return null;
            }

            @Override
            public String getSignatureAlgorithmStr() {
                return signatureAlgorithm;
            }

            @Override
            public byte[] sign(byte[] data) throws ESYAException {
                try {
                    byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                            MessageDigest.getInstance("SHA-256").digest(data)).getEncoded(ASN1Encoding.DER);
                    return smartCard.sign(digestInfo, keyID.byteValue());
                } catch (GeneralSecurityException | IOException | CardException | UnsupportedVersionException e) {
                    throw new ESYAException("The card did not sign: " + e.getMessage(), e);
                }
            }
        };
    }

    /** Reaches what PKCS11Functions keeps for its subclasses: the card's commands and the certificate places. */
    private static class Functions extends PKCS11Functions {

        Functions() throws CertificateException {
        }

        Integer keyID(X509Certificate certificate) {
            return serialCertID.get(Conversions.hexBytetoHexString(certificate.getSerialNumber().toByteArray()));
        }

        byte[] sign(byte[] digestInfo, byte keyID) throws CardException, UnsupportedVersionException {
            return commands.sign(digestInfo, keyID);
        }
    }
}
