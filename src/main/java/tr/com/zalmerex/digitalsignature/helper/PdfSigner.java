/*
 * Adds one PAdES signature to a PDF held in memory. sign reads the bytes into a signature
 * container whose context carries the stored Config. It creates a signature for the stored
 * certificate, stamped with the current time, and signs it through the PdfFakeSigner made in the
 * constructor. It then writes the container out as new bytes. getFakeSigner returns that same
 * instance, so callers query it after sign.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.pades.PAdESContext;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureContainer;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFactory;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFormat;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;

public class PdfSigner {

    private Config config;
    private X509Certificate cert;
    private PdfFakeSigner fakeSigner;

    public PdfSigner(X509Certificate cert, Config config) {
        this.config = config;
        this.cert = cert;
        this.fakeSigner = new PdfFakeSigner();
    }

    public byte[] sign(byte[] doc) throws Exception {

        PAdESContext context = new PAdESContext();
        context.setConfig(config);

        // The JCA certificate is re-encoded to DER because the signature library works with its
        // own ECertificate type.
        ECertificate eCertificate = new ECertificate(cert.getEncoded());

        SignatureContainer pc = SignatureFactory.readContainer(SignatureFormat.PAdES,
                new ByteArrayInputStream(doc), context);

        Signature signature = pc.createSignature(eCertificate);
        signature.setSigningTime(Calendar.getInstance());
        signature.sign(fakeSigner);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        pc.write(bos);
        bos.flush();

        return bos.toByteArray();
    }

    public PdfFakeSigner getFakeSigner() {
        return fakeSigner;
    }

}
