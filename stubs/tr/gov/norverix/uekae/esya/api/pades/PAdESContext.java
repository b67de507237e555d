/*
 * Stand-in for the signature library's PAdESContext (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the context of a PAdES container.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import tr.gov.norverix.uekae.esya.api.signature.Context;

public class PAdESContext extends Context {
}
