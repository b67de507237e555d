/*
 * Stand-in for the signature library's XmlUtil (tr.gov.norverix.uekae.esya.api), which can't
 * be had: XML helpers of the library.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XmlUtil {

    public static XMLGregorianCalendar createDate(Calendar calendar) {
        GregorianCalendar gregorian = new GregorianCalendar(calendar.getTimeZone());
        gregorian.setTimeInMillis(calendar.getTimeInMillis());
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorian);
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
