/*
 * Stand-in for the signature library's EName (tr.gov.norverix.uekae.esya.api), which can't be
 * had: a certificate's subject or issuer name, with its common name and serial number attributes.
 */
package tr.gov.norverix.uekae.esya.api.asn.x509;

import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class EName {

    private static final Map<String, String> KEYWORDS = Map.of("2.5.4.5", "SERIALNUMBER");

    private final String name;

    public EName(X500Principal principal) {
        this.name = principal.getName(X500Principal.RFC2253, KEYWORDS);
    }

    public String stringValue() {
        return name;
    }

    public String getCommonNameAttribute() {
        return attribute("CN");
    }

    public String getSerialNumberAttribute() {
        return attribute("SERIALNUMBER");
    }

    private String attribute(String type) {
        try {
            for (Rdn rdn : new LdapName(name).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(type)) {
                    return String.valueOf(rdn.getValue());
                }
            }
            return null;
        } catch (InvalidNameException e) {
            throw new IllegalStateException(e);
        }
    }
}
