package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * No numeric value is attached; callers compare constants directly.
 */
public enum AuthenticationType {

    ROLE_AUTH_SM, // role authentication with secure messaging channel
    ASYM_DEVICE_AUTH_SM, // asymmetric device authentication with secure messaging channel
    ASYM_DEVICE_AUTH_CDS, // asymmetric device authentication with client data service
    ASYM_DEVICE_AUTH_SM_CDS //asymmetric device authentication with secure messaging channel and client data service
}
