/*
 * Signs PDFs with a key held on a PKCS#11 smart card of type AKIS. The constructor runs
 * initSmartCard, which opens a session on the first slot that accepts one, logs in and takes the
 * first signature certificate. It also gets an RSA-SHA256 signer from the card and wraps it in a
 * FakeSigner2. sign then follows the same read, sign and write steps as PdfSigner, but with eCert
 * and that wrapper. Construction throws if no slot, session, login or certificate is available. So
 * a built instance always has cert, eCert, pk, signer and fakeSigner set.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.crypto.alg.SignatureAlg;
import tr.gov.norverix.uekae.esya.api.pades.PAdESContext;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureContainer;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFactory;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFormat;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.LoginException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.P11SmartCard;

public class PdfSigner2 {

    private Config config;
    private FakeSigner2 fakeSigner;
    protected P11SmartCard bsc;
    protected X509Certificate cert;
    protected ECertificate eCert;
    protected PublicKey pk;
    protected BaseSigner signer;

    public PdfSigner2(Config config) throws Exception {
        this.config = config;
        initSmartCard();
    }

    protected void initSmartCard() throws Exception {
        bsc = new P11SmartCard(CardType.AKIS);
        long[] slotList = bsc.getSmartCard().getSlotList();

        // An empty slot list skips everything below and ends in the "Smart card not found"
        // exception.
        if (slotList.length > 0) {
            boolean opened = false;
            // Slots are tried in order, and the loop stops at the first openSession that succeeds.
            // A failing slot is logged and skipped, so with slots 1 and 2 where 1 fails, the
            // session opens on 2.
            for (long slot : slotList) {
                System.err.println("Openning slot " + slot);
                try {
                    bsc.openSession(slot);
                    opened = true;
                    break;
                } catch (Throwable thr) {
                    Logger.getGlobal().log(Level.SEVERE, "", thr);
                    System.err.println("Error occured while openning slot " + slot);
                }
            }

            if (opened) {
                try {
                    // Login runs only after a session is open. A LoginException closes the session
                    // and is rethrown as "Invalid PIN".
                    bsc.login("<PIN>");
                } catch (LoginException le) {
                    finilizeSmartCard();
                    throw new Exception("Invalid PIN", le);
                }
            } else {
                throw new Exception("No slot can be openned");
            }

            // Only the first signature certificate is used. An empty list closes the open session
            // before throwing.
            List<byte[]> certificates = bsc.getSignatureCertificates();
            if (certificates.isEmpty()) {
                finilizeSmartCard();
                throw new Exception("There is no certificate in smart card");
            }

            // The same DER bytes feed the JCA certificate, which supplies the public key and
            // selects the card signer, and the library ECertificate that sign puts into the
            // signature.
            cert = derToX509Certificate(certificates.get(0));
            eCert = new ECertificate(certificates.get(0));

            pk = cert.getPublicKey();
            signer = bsc.getSigner(cert, SignatureAlg.RSA_SHA256.getName());

            fakeSigner = new FakeSigner2(signer);
        } else {
            throw new Exception("Smart card not found");
        }
    }

    /**
     * Closes the session opened in initSmartCard. It is called only on the login and
     * no-certificate failure paths, both of which run after a session was opened.
     */
    protected void finilizeSmartCard() throws Exception {
        bsc.closeSession();
    }

    /**
     * The stream is closed in finally whether parsing succeeds or throws.
     */
    private static X509Certificate derToX509Certificate(byte[] data) throws CertificateException, IOException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            return (X509Certificate) certificateFactory.generateCertificate(bis);
        } finally {
            bis.close();
        }
    }

    /**
     * Same flow as PdfSigner.sign, except that the certificate comes from the card and signing
     * goes through the FakeSigner2 built around the card signer.
     */
    public byte[] sign(byte[] doc) throws Exception {

        PAdESContext context = new PAdESContext();
        context.setConfig(config);

        SignatureContainer pc = SignatureFactory.readContainer(SignatureFormat.PAdES,
                new ByteArrayInputStream(doc), context);

        Signature signature = pc.createSignature(eCert);
        signature.setSigningTime(Calendar.getInstance());
        signature.sign(fakeSigner);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        pc.write(bos);
        bos.flush();

        return bos.toByteArray();
    }

    public FakeSigner2 getFakeSigner() {
        return fakeSigner;
    }

}
