/*
 * Stand-in for the signature library's PAdES signature container (tr.gov.norverix.uekae.esya.api), which can't
 * be had: a PDF read with Apache PDFBox, and its signatures.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.signature.Context;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureContainer;

public class PAdESContainer implements SignatureContainer {

    final Context context;
    /** The PDF as it stands (with the signatures added so far), and its parsed form. */
    byte[] pdf;
    PDDocument document;

    public PAdESContainer(InputStream in, Context context) throws ESYAException {
        this.context = context;
        try {
            load(in.readAllBytes());
        } catch (IOException e) {
            throw new ESYAException("Cannot read the PDF", e);
        }
    }

    void load(byte[] pdf) throws IOException {
        if (document != null) {
            document.close();
        }
        document = Loader.loadPDF(pdf);
        this.pdf = pdf;
    }

    @Override
    public Signature createSignature(ECertificate certificate) {
        return new PAdESSignature(this, certificate, null);
    }

    @Override
    public List<Signature> getSignatures() {
        List<Signature> signatures = new ArrayList<>();
        for (PDSignature dictionary : document.getSignatureDictionaries()) {
            signatures.add(new PAdESSignature(this, null, dictionary));
        }
        return signatures;
    }

    @Override
    public void write(OutputStream out) throws ESYAException {
        try {
            out.write(pdf);
        } catch (IOException e) {
            throw new ESYAException(e);
        }
    }
}
