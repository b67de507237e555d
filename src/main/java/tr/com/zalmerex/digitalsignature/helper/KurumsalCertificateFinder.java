/*
 * Supplies candidate certificates to the library's certificate lookup from a bundled classpath
 * resource, which is reread on every call.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.find.certificate.CertificateFinder;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;

/*
 * Reads certificates, one per non-empty line, from the "kurumsal" classpath resource.
 */
public class KurumsalCertificateFinder extends CertificateFinder {

    /**
     * The requested certificate is not consulted: every certificate in the resource is returned,
     * in file order.
     */
    @Override
    protected List<ECertificate> _findCertificate(ECertificate aCertificateToFind) {
        List<ECertificate> ret = new LinkedList<ECertificate>();
        // The reader uses the platform default charset, and try-with-resources closes all three
        // streams even when parsing fails.
        try (InputStream is = KurumsalCertificateFinder.class.getClassLoader().getResourceAsStream("kurumsal");
             InputStreamReader ir = new InputStreamReader(is);
             BufferedReader reader = new BufferedReader(ir);) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty())
                    continue;
                // Surrounding whitespace is trimmed, so lines with trailing spaces or tabs still
                // parse.
                ret.add(new ECertificate(line.trim()));
            }
        } catch (ESYAException e) {
            // Both checked failures become unchecked because the overridden method declares none,
            // and a single bad line aborts the whole lookup.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return ret;
    }
}
