/*
 * Represents a PrintableString restricted to 1 to 16 characters. decode lets the parent read the
 * value and then rejects lengths outside that range, while encode checks the same range before
 * writing anything. Violations throw Asn1ConsVioException carrying a message from the static table
 * and the offending length.
 */
package tr.gov.norverix.uekae.esya.asn.x509;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1PrintableString;

import java.io.IOException;

/**
 * ASN.1 type: PDSName
 *
 * PDSName ::= PrintableString (1..16)
 **/
public class PDSName extends Asn1PrintableString {
    private static final long serialVersionUID = 55L;
    /**
     * Index 0 is thrown by decode, index 1 by encode.
     */
    private static final String messages[];
    static {
    	String s[] = new String[2];
    	s[0] = "";
    	s[1] = "";
    	// each character is XOR-ed with a key chosen by its position
    	for (int i = 0; i < s.length; i++) {
    		char c[] = s[i].toCharArray();
    		for (int k = 0; k < c.length; k++) {
    			switch (k%5) {
    			case 0: c[k] ^= 106; break;
    			case 1: c[k] ^= 13; break;
    			case 2: c[k] ^= 20; break;
    			case 3: c[k] ^= 73; break;
    			default: c[k] ^= 52; break;
    			}
    		}
    		s[i] = new String(c).intern();
    	}
    	messages = s;
    	setKey(a.a);
    };

    public PDSName() {
    }

    public PDSName(String value) {
        super(value);
    }

    public void decode(Asn1BerDecodeBuffer buffer,
                       boolean explicit, int implicitLength)
                throws Asn1Exception, IOException {
        try {
	        // The length is known only after the parent has decoded, so a 17-character value is
	        // consumed from the buffer before it is rejected.
	        super.decode(buffer, explicit, implicitLength);
	
	        if (this.getLength() < 1 || this.getLength() > 16) {
	     		throw new Asn1ConsVioException(messages[0], this.getLength());    		
	        }
        } catch (Asn1Exception e) {
        	throw e;
        }
    }


    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit)
                throws Asn1Exception {

    	try {
	        // Checked before super.encode, so a value of length 0 or above 16 writes nothing to
	        // the buffer.
	        if (this.getLength() < 1 || this.getLength() > 16) {
	     		throw new Asn1ConsVioException(messages[1], this.getLength());    		
	        }
	        return super.encode(buffer, explicit);
    	} catch (Asn1Exception e) {
    		throw e;
    	}
    }

}
