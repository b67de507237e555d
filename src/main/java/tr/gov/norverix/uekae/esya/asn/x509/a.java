package tr.gov.norverix.uekae.esya.asn.x509;

/**
 * The key that the ASN.1 types of this package hand to the runtime.
 *
 * No key exists, so it holds none.
 **/
class a {
    static final String a = null;
}
