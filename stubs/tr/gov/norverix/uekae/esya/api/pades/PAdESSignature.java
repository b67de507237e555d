/*
 * Stand-in for the signature library's PAdES signature (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a CMS signature (ETSI.CAdES.detached) in a PDF signature dictionary, added by an incremental save with
 * Apache PDFBox and checked with BouncyCastle.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.norverix.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.signature.CertificateStatusInfo;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult;

public class PAdESSignature implements Signature {

    private final PAdESContainer container;
    private final ECertificate certificate;
    private PDSignature dictionary;
    private Calendar signingTime;

    PAdESSignature(PAdESContainer container, ECertificate certificate, PDSignature dictionary) {
        this.container = container;
        this.certificate = certificate;
        this.dictionary = dictionary;
    }

    /** PAdES keeps the signing time in the signature dictionary's M entry, not in a signed attribute. */
    @Override
    public void setSigningTime(Calendar signingTime) {
        this.signingTime = signingTime;
    }

    @Override
    public void sign(BaseSigner signer) throws ESYAException {
        try {
            dictionary = new PDSignature();
            dictionary.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            dictionary.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            dictionary.setSignDate(signingTime);
            container.document.addSignature(dictionary);
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            ExternalSigningSupport external = container.document.saveIncrementalForExternalSigning(signed);
            BaseSignedData signedData = new BaseSignedData();
            signedData.addContent(new SignableByteArray(external.getContent().readAllBytes()), false);
            signedData.addSigner(ESignatureType.TYPE_BES, certificate, signer, null, Map.of());
            external.setSignature(signedData.getEncoded());
            container.load(signed.toByteArray());
        } catch (IOException e) {
            throw new ESYAException("PDF signing failed", e);
        }
    }

    /**
     * Checks the CMS over the signed byte range (message digest and signature value, with the certificate it
     * holds), then that certificate by the config's validation policy, now.
     */
    @Override
    public SignatureValidationResult verify() throws ESYAException {
        ECertificate signerCertificate = null;
        String failure;
        try {
            // /Contents holds the DER signed data followed by the zeros of its unused room.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(dictionary.getSignedContent(container.pdf)),
                    ContentInfo.getInstance(new ASN1InputStream(dictionary.getContents(container.pdf)).readObject()));
            SignerInformation signerInformation = cms.getSignerInfos().iterator().next();
            X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signerInformation.getSID()).iterator().next();
            signerCertificate = new ECertificate(holder.getEncoded());
            if (!signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
                failure = "the signature value does not verify with the signer's certificate";
            } else {
                failure = CertificateValidation.validate(
                        container.context.getConfig().getCertificateValidationPolicies().getDefaultPolicy(), signerCertificate, new Date());
            }
        } catch (CMSSignerDigestMismatchException e) {
            failure = "the digest of the signed byte range does not match the signed message digest";
        } catch (CMSException | IOException | OperatorCreationException | CertificateException | NoSuchElementException | IllegalArgumentException e) {
            failure = "the signature can't be checked: " + e.getMessage();
        }
        return new Result(signerCertificate, failure);
    }

    private static class Result implements SignatureValidationResult {

        private final ECertificate certificate;
        private final String failure;

        Result(ECertificate certificate, String failure) {
            this.certificate = certificate;
            this.failure = failure;
        }

        @Override
        public CertificateStatusInfo getCertificateStatusInfo() {
            return new CertificateStatusInfo(certificate);
        }

        @Override
        public String toString() {
            String signerName = certificate == null ? "unknown signer" : certificate.getSubject().stringValue();
            return failure == null ? "VALID: signature of " + signerName : "INVALID: signature of " + signerName + ": " + failure;
        }
    }
}
