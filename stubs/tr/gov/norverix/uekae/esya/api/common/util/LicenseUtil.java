/*
 * Stand-in for the signature library's licence check (tr.gov.norverix.uekae.esya.api), which
 * can't be had. No licence key exists for it, so it refuses every licence it is handed.
 */
package tr.gov.norverix.uekae.esya.api.common.util;

import java.io.InputStream;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class LicenseUtil {

    public static void setLicenseXml(InputStream licence) throws ESYAException {
        throw new ESYAException("Licence refused: no licence key exists for this stand-in");
    }
}
