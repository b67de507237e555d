/*
 * Carries the details of one certificate found while validating a signature, as plain fields:
 * every field has a setter, and only the Base64 content has a getter here, which the tests compare
 * with the encoded certificate.
 */
package tr.com.zalmerex.digitalsignature.helper;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Summary of a certificate found on a validated signature. Content is the Base64 of the encoded
 * certificate.
 */
public class Certificate {

	private String commonName;
	private String serialNumber;
	private String content;
	/**
	 * Validity bounds are XML calendar values, the type that DateUtils.dateToXML builds from a
	 * Date in the local time zone.
	 */
	private XMLGregorianCalendar validFrom;
	private XMLGregorianCalendar validTo;
	private String issuer;

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setValidFrom(XMLGregorianCalendar validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidTo(XMLGregorianCalendar validTo) {
		this.validTo = validTo;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
}
