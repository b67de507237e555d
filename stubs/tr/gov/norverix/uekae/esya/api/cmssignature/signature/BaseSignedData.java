/*
 * Stand-in for the signature library's BaseSignedData (tr.gov.norverix.uekae.esya.api), which can't
 * be had: CMS signed data being built, with BouncyCastle. The PAdES signature builds its CMS here too.
 */
package tr.gov.norverix.uekae.esya.api.cmssignature.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;

public class BaseSignedData {

    private SignableByteArray content;
    private boolean encapsulated;
    private CMSSignedData signedData;

    public void addContent(SignableByteArray content, boolean encapsulated) throws ESYAException {
        this.content = content;
        this.encapsulated = encapsulated;
    }

    /**
     * Certificate validation before signing is not done here (the one caller turns it off through
     * EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING). Signs at once: the BES signed attributes (content-type, message-digest, signing-certificate-v2) are
     * DER-encoded and handed to the signer, whose value goes into the SignerInfo as it is.
     */
    public void addSigner(ESignatureType type, ECertificate certificate, BaseSigner signer, List<?> optionalAttributes, Map<String, Object> parameters) throws ESYAException {
        // "RSA-with-SHA256" is the library's name of SHA256withRSA.
        String[] names = signer.getSignatureAlgorithmStr().split("-with-");
        // This stub ignores the type, optionalAttributes and parameters arguments, so every
        // signature it builds gets exactly the three signed attributes made below. The library
        // instead adds the optional attributes it is handed to the signer's signed attributes.
        AlgorithmIdentifier algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(names[1] + "with" + names[0]);
        ContentSigner contentSigner = new ContentSigner() {
            private final ByteArrayOutputStream signedAttributes = new ByteArrayOutputStream();

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            @Override
            public OutputStream getOutputStream() {
                return signedAttributes;
            }

            @Override
            public byte[] getSignature() {
                try {
                    return signer.sign(signedAttributes.toByteArray());
                } catch (ESYAException e) {
                    throw new RuntimeOperatorException(e.getMessage(), e);
                }
            }
        };
        try {
            X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
            Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2(
                            MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()),
                            new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), holder.getSerialNumber())))));
            CMSAttributeTableGenerator signedAttributes = generated -> new AttributeTable(new DERSet(new ASN1Encodable[] {
                    new Attribute(CMSAttributes.contentType, new DERSet((ASN1ObjectIdentifier) generated.get(CMSAttributeTableGenerator.CONTENT_TYPE))),
                    new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString((byte[]) generated.get(CMSAttributeTableGenerator.DIGEST)))),
                    signingCertificate }));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(signedAttributes).build(contentSigner, holder));
            generator.addCertificate(holder);
            signedData = generator.generate(new CMSProcessableByteArray(content.getContent()), encapsulated);
        } catch (RuntimeOperatorException e) {
            throw e.getCause() instanceof ESYAException ? (ESYAException) e.getCause() : new ESYAException(e);
        } catch (IOException | NoSuchAlgorithmException | OperatorCreationException | CMSException e) {
            throw new ESYAException("CMS signing failed", e);
        }
    }

    public byte[] getEncoded() throws ESYAException {
        try {
            return signedData.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new ESYAException(e);
        }
    }
}
