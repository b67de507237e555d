/*
 * Names two activation kinds, TCKK and GEM, with no attached values.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public enum ActivationType {

    TCKK,
    GEM
}
