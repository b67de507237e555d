/*
 * Entry points for XML signing. sign and signCounter both decode a Base64 DER certificate, build a
 * fresh Config with newConfig and run XmlSigner or XmlCounterSigner. They return through two
 * Holder out-parameters the serialised document and the bytes captured by that signer's
 * XmlFakeSigner. validate builds a Config and delegates to FaturaValidator, and nothing is kept
 * between calls.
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
import tr.gov.norverix.uekae.esya.api.xmlsignature.config.Config;

public class XmlHelper {

    /**
     * A null or empty tag puts the signature under the document root; otherwise it goes under the
     * first element with that tag name, as XmlSigner.sign decides.
     */
    public void sign(String cert, byte[] doc, String tag, Holder<byte[]> signed, Holder<byte[]> signedInfo) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(cert)));

        XmlSigner signer = new XmlSigner(certificate, newConfig());
        // signedInfo must be read after sign, because the XmlFakeSigner holds data only once the
        // signature has been produced.
        signed.value = signer.sign(doc, tag);
        signedInfo.value = signer.getFakeSigner().getSignedInfo();
    }

    public void signCounter(String cert, byte[] doc, Holder<byte[]> signed, Holder<byte[]> signedInfo) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(cert)));

        XmlCounterSigner signer = new XmlCounterSigner(certificate, newConfig());
        signed.value = signer.sign(doc);
        signedInfo.value = signer.getFakeSigner().getSignedInfo();
    }

    public List<Certificate> validate(byte[] doc) throws Exception {
        FaturaValidator validator = new FaturaValidator(newConfig());
        return validator.validateAndGetCertificatesB(doc);
    }

    /**
     * Unlike PdfHelper.newConfig, this is an instance method. It registers the
     * MaliMuhurCertificate policy through the validation config of the XML signature Config.
     */
    public Config newConfig() throws IOException, ESYAException {
        Config config;
        try (InputStream resourceAsStream = XmlHelper.class.getClassLoader().getResourceAsStream("config")) {
            config = new Config(resourceAsStream);
        }
        try (InputStream resourceAsStream1 = XmlHelper.class.getClassLoader().getResourceAsStream("policy")) {
            config.getValidationConfig().getCertValidationPolicies().register("MaliMuhurCertificate",
                    PolicyReader.readValidationPolicy(resourceAsStream1));
        }
        return config;
    }

}
