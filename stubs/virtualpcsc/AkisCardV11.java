/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): a version 1.1 card carrying a
 * PKCS-15 application (signature certificates, the signing key and the PIN).
 */
package virtualpcsc;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.smartcardio.CommandAPDU;

/**
 * Made personalised: DF "PKCS-15" (FID 5015) under the MF holds the certificates (DER) in the
 * binary EFs 2F10, 2F11, ..., the RSA private key of the first one as key 1, and PIN 1 (its ASCII
 * bytes, 3 tries), which VERIFY 00 20 00 81 checks. It answers as {@link AkisCard} does, and also
 * the version 1.1 MSE SET 00 22 C3 keyID, which chooses the key that PSO COMPUTE DIGITAL SIGNATURE
 * (00 2A 9E 9A) then uses to sign the data given (PKCS#1 v1.5). It holds its own RSA-1024 transport
 * key pair, with which it exchanges challenges (80 86) for secure messaging ({@link SecureMessagingV1}).
 */
public class AkisCardV11 extends AkisCard {
    public static final String ATR_V11 = "3B898001805755454B4145111283";

    private final KeyPair transportKey;

    public AkisCardV11(byte[] serialNumber, String pin, RSAPrivateCrtKey key, byte[]... certificates) {
        super(ATR_V11, serialNumber);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024, random);
            transportKey = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        secureMessagingV1 = new SecureMessagingV1(this, transportKey);
        CardFile df = new CardFile(0x5015, CardFile.FDB_DF, "PKCS-15".getBytes(StandardCharsets.US_ASCII), 0);
        mf.add(df);
        for (int i = 0; i < certificates.length; i++) {
            CardFile ef = new CardFile(0x2F10 + i, CardFile.FDB_BINARY, null, 0);
            ef.data = certificates[i].clone();
            df.add(ef);
        }
        SecurityObject p = new SecurityObject(SecurityObject.PIN, 1);
        p.put(0x7F41, 0x82, pin.getBytes(StandardCharsets.US_ASCII));
        p.put(SecurityObject.HEADER, 0x9A, new byte[] {3});
        p.put(SecurityObject.HEADER, 0x9B, new byte[] {3});
        df.objects.put(SecurityObject.key(p.type, p.id), p);
        SecurityObject k = new SecurityObject(SecurityObject.PRIVATE_RSA, 1);
        k.put(0x7F48, 0x81, key.getModulus().toByteArray());
        k.put(0x7F48, 0x92, key.getPrimeP().toByteArray());
        k.put(0x7F48, 0x93, key.getPrimeQ().toByteArray());
        k.put(0x7F48, 0x94, key.getCrtCoefficient().toByteArray());
        k.put(0x7F48, 0x95, key.getPrimeExponentP().toByteArray());
        k.put(0x7F48, 0x96, key.getPrimeExponentQ().toByteArray());
        df.objects.put(SecurityObject.key(k.type, k.id), k);
    }

    /** The public transport key (X.509 SubjectPublicKeyInfo DER), as PublicKeys holds a card maker's key. */
    public byte[] getTransportKey() {
        return transportKey.getPublic().getEncoded();
    }

    /** MSE SET C3 keyID is taken as the signing environment 41 B6 {80 algorithm PKCS#1 v1.5, 84 keyID}. */
    @Override
    protected byte[] process(CommandAPDU c) {
        if (c.getINS() == 0x22 && c.getP1() == 0xC3) {
            c = new CommandAPDU(0x00, 0x22, 0x41, 0xB6, new byte[] {(byte) 0x80, 0x01, (byte) 0x82, (byte) 0x84, 0x01, (byte) c.getP2()});
        }
        return super.process(c);
    }
}
