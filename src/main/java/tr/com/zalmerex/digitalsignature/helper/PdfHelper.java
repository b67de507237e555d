/*
 * Entry points for PAdES work on PDF bytes. sign decodes a Base64 DER certificate, builds a fresh
 * Config with newConfig and hands both to PdfSigner. It then fills two Holder out-parameters: the
 * signed PDF, and the value read from that signer's getFakeSigner().getSignedInfo(). validate
 * builds its own Config and delegates to PdfValidator, and nothing is kept between calls.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.ws.Holder;

import org.apache.commons.codec.binary.Base64;

import tr.gov.norverix.uekae.esya.api.certificate.validation.policy.PolicyReader;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;
import tr.gov.norverix.uekae.esya.api.signature.config.ConfigurationException;

public class PdfHelper {

    /**
     * signedInfo is read only after signer.sign returns, and from the same PdfSigner instance, so
     * it reflects this signing run.
     */
    public void sign(String cert, byte[] doc, Holder<byte[]> signed, Holder<byte[]> signedInfo) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(cert)));

        PdfSigner signer = new PdfSigner(certificate, newConfig());
        signed.value = signer.sign(doc);
        signedInfo.value = signer.getFakeSigner().getSignedInfo();
    }

    public List<Certificate> validate(byte[] doc) throws Exception {
        PdfValidator pdfValidator = new PdfValidator(newConfig());
        return pdfValidator.validate(doc);
    }

    /**
     * The "config" resource is read first because the policy from the "policy" resource is
     * registered into the Config it produces, under the name MaliMuhurCertificate. The policy
     * stream is opened through XmlHelper's class loader. Both streams are closed by
     * try-with-resources even if parsing throws.
     */
    public static Config newConfig() throws IOException, ESYAException, ConfigurationException {
        Config config;
        try (InputStream resourceAsStream = PdfHelper.class.getClassLoader().getResourceAsStream("config")) {
            config = new Config(resourceAsStream);
        }
        try (InputStream resourceAsStream1 = XmlHelper.class.getClassLoader().getResourceAsStream("policy")) {
            config.getCertificateValidationPolicies().register("MaliMuhurCertificate",
                    PolicyReader.readValidationPolicy(resourceAsStream1));
        }
        return config;
    }

}
