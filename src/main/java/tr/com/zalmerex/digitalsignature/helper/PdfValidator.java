/*
 * Checks every signature in a PDF. validate reads the bytes as a PAdES container under the stored
 * Config, calls verify on each signature in turn and prints each result to standard error.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.ByteArrayInputStream;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.pades.PAdESContext;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureContainer;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFactory;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFormat;
import tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;

public class PdfValidator {

    private Config config;

    public PdfValidator(Config config) {
        this.config = config;
    }

    public List<Certificate> validate(byte[] doc) throws Exception {
        PAdESContext context = new PAdESContext();
        context.setConfig(config);

        SignatureContainer pc = SignatureFactory.readContainer(SignatureFormat.PAdES, new ByteArrayInputStream(doc), context);
        List<Signature> signatures = pc.getSignatures();
        for (Signature signature : signatures) {
            // A result reporting a failed check is only printed; it does not stop the loop or
            // raise an exception here.
            SignatureValidationResult result = signature.verify();
            System.err.println(result);
        }

        return null;
    }

}
