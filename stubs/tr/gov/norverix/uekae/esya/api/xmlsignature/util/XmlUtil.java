/*
 * Stand-in for the signature library's XmlUtil (tr.gov.norverix.uekae.esya.api), which can't
 * be had: XML helpers of the library.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtil {

    public static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    public static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

    public static XMLGregorianCalendar createDate(Calendar calendar) {
        GregorianCalendar gregorian = new GregorianCalendar(calendar.getTimeZone());
        gregorian.setTimeInMillis(calendar.getTimeInMillis());
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorian);
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends a new ds: or xades: element (by its namespace) to parent and returns it. */
    public static Element addChild(Element parent, String namespace, String localName) {
        Element child = parent.getOwnerDocument().createElementNS(namespace,
                (DS.equals(namespace) ? "ds:" : "xades:") + localName);
        parent.appendChild(child);
        return child;
    }

    /** None when parent is null. */
    public static List<Element> getChildren(Element parent, String namespace, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (namespace.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /** The first such child, or null (also when parent is null). */
    public static Element getChild(Element parent, String namespace, String localName) {
        List<Element> children = getChildren(parent, namespace, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /** Sets the Id attribute and registers it, so that getElementById finds the element. */
    public static void setId(Element element, String id) {
        element.setAttributeNS(null, "Id", id);
        element.setIdAttributeNS(null, "Id", true);
    }
}
