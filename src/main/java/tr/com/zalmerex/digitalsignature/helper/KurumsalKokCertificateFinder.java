/*
 * Provides the trust anchors for certificate validation by reading them from a bundled classpath
 * resource each time the library asks.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.find.certificate.trusted.TrustedCertificateFinder;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;

/*
 * Reads trusted root certificates, one per non-empty line, from the "kurumsalkok" classpath resource.
 */
public class KurumsalKokCertificateFinder extends TrustedCertificateFinder {

    /**
     * Returns every listed certificate in file order, with no filtering and no caching between
     * calls.
     */
    @Override
    protected List<ECertificate> _findTrustedCertificate() {

        List<ECertificate> ret = new LinkedList<ECertificate>();
        // Decoded with the platform default charset; try-with-resources closes all three streams
        // even on failure.
        try (InputStream is = KurumsalKokCertificateFinder.class.getClassLoader().getResourceAsStream("kurumsalkok");
             InputStreamReader ir = new InputStreamReader(is);
             BufferedReader reader = new BufferedReader(ir);){
            String line;
            while( (line = reader.readLine()) != null ) {
                if (line.trim().isEmpty())
                    continue;
                // Trimming lets lines with surrounding spaces or tabs parse, and blank lines were
                // skipped just above.
                ret.add(new ECertificate(line.trim()));
            }
        } catch (ESYAException e) {
            // Wrapped as unchecked because the override declares no checked exceptions, so a
            // single malformed line makes the whole trust list unavailable.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return ret;
    }
}
