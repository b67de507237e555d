/*
 * Represents a BER SEQUENCE of one to four PrintableStrings, held in the public elements array.
 * Each string must be 1 to 256 characters long. decode reads strings until the length-bounded
 * context runs out, collects them in a list, copies them into the array and then checks the count.
 * encode checks the count first, then writes elements from last to first and adds the SEQUENCE tag
 * and length only when explicit is set. Constraint failures throw Asn1ConsVioException with a text
 * from the messages table and the offending length.
 */
package tr.gov.norverix.uekae.esya.asn.x509;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerDecodeContext;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1Exception;
import com.objsys.asn1j.runtime.Asn1PrintableString;
import com.objsys.asn1j.runtime.Asn1Tag;
import com.objsys.asn1j.runtime.Asn1Type;

import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;

/**
 * ASN.1 type: OrganizationalUnitNames
 *
 * OrganizationalUnitNames ::= SEQUENCE SIZE (1..4) OF OrganizationalUnitName
 **/
public class OrganizationalUnitNames extends Asn1Type {
	
    private static final long serialVersionUID = 55L;
    /**
     * Exception texts indexed by use: 0 and 1 are thrown by decode, 2 and 3 by encode; the static
     * block below fills them once at class load.
     */
    private static final String messages[];
    static {
    	String s[] = new String[4];
    	s[0] = "";
    	s[1] = "";
    	s[2] = "";
    	s[3] = "";
    	// each character is XOR-ed with a key chosen by its position
    	for (int i = 0; i < s.length; i++) {
    		char c[] = s[i].toCharArray();
    		for (int k = 0; k < c.length; k++) {
    			switch (k%5) {
    			case 0: c[k] ^= 88; break;
    			case 1: c[k] ^= 10; break;
    			case 2: c[k] ^= 57; break;
    			case 3: c[k] ^= 12; break;
    			default: c[k] ^= 35; break;
    			}
    		}
    		s[i] = new String(c).intern();
    	}
    	messages = s;
    	setKey(a.a);
    };

    	
    /**
     * Stays null until a constructor or decode sets it; getLength and encode require it to be
     * non-null.
     */
    public Asn1PrintableString[] elements;

    public OrganizationalUnitNames() {
        this.elements = null;
    }

    public OrganizationalUnitNames(final Asn1PrintableString[] elements) {
        this.elements = elements;
    }

    /**
     * Creates n null slots, which must be filled before encode, because encode calls getLength on
     * the slots it visits.
     */
    public OrganizationalUnitNames(int n) {
        this.elements = new Asn1PrintableString[n];
    }

    public int getLength() {
        return this.elements.length;
    }

    public boolean equals(Object o) {
        final boolean stopEarly = AlgorithmIdentifier.b;
    	if (this == o) {
     		return true;
     	}

     	if (!(o instanceof OrganizationalUnitNames)) {
     		return false;
     	}

     	OrganizationalUnitNames other = (OrganizationalUnitNames)o;
     	Asn1PrintableString[] theirElements = other.elements;

     	// Two null arrays count as equal, while one null and one non-null array do not.
     	if (this.elements == null && theirElements != null) {
     		return false;
     	}
     	if (this.elements != null && theirElements == null) {
     		return false;
     	}
     	if (this.elements == null && theirElements == null) {
     		return true;
     	}
     	if (this.elements.length != theirElements.length) {
     		return false;
     	}
     	for (int i=0 ; i<this.elements.length ; ++i) {
     		if (this.elements[i] == null && theirElements[i] != null) {
     			return false;
     		}
     		if (this.elements[i] != null && theirElements[i] == null) {
     			return false;
     		}
     		// Reached only when both slots are null or both are non-null; a pair of nulls passes,
     		// otherwise Asn1PrintableString.equals decides.
     		if (!(this.elements[i] == null && theirElements[i] == null)
     				&& !this.elements[i].equals(theirElements[i])) {
     			return false;
     		}
    		if (stopEarly) return true;
     	}

     	return true;
    }

    public int hashCode() {
    	final boolean stopEarly = AlgorithmIdentifier.b;
     	// Starts at 1 and folds in 31*h plus each non-null element's hash; null slots are skipped,
     	// so [null, x] and [x] both hash to 31 + hash(x) while equals tells them apart by length.
     	int _hash = 1;

     	if (this.elements != null) {
     		for (int i=0 ; i<this.elements.length; i++) {
     			if (this.elements[i] != null) {
     				_hash = 31*_hash + elements[i].hashCode();
     			}
    		if (stopEarly) break;
     		}
     	}
     	return _hash;
    }

    public void decode(Asn1BerDecodeBuffer buffer,
                       boolean explicit, int implicitLength)
                throws Asn1Exception, IOException {
        final boolean stopEarly = AlgorithmIdentifier.b;
        try {
	        if (explicit) {
	            // With explicit set, matchTag consumes the SEQUENCE tag and returns the content
	            // length, which replaces the caller's implicitLength.
	            implicitLength = matchTag(buffer, Asn1Tag.SEQUENCE);
	        }

	    	LinkedList elementList = new LinkedList();

			// The context counts down the bytes of implicitLength, so the loop ends exactly at the
			// end of the sequence content.
			Asn1BerDecodeContext _context = new Asn1BerDecodeContext(buffer, implicitLength);

	     	while (!_context.expired()) {
	      		Asn1PrintableString element = new Asn1PrintableString();
	      		// Each element carries its own PrintableString tag, hence explicit is true and the
	      		// implicit length is 0.
	      		element.decode(buffer, true, 0);
	     		if (element.getLength() >= 1 && element.getLength() <= 256) {
	         		elementList.add(element);
	    		} else {
	    			throw new Asn1ConsVioException(messages[1], element.getLength());    			
	    		}
	    		if (stopEarly) break;
	    	}

	     	// make an array
	     	this.elements = new Asn1PrintableString[elementList.size()];
	     	elementList.toArray(this.elements);

	     	// The count is known only after reading, so a five-element sequence is fully consumed
	     	// and already stored in elements before it is rejected here.
	     	if (this.elements.length < 1 || this.elements.length > 4) {
	     		throw new Asn1ConsVioException(messages[0], this.elements.length);    		
	     	}    	
    	} catch (Asn1Exception e) {
    		throw e;
    	}
      }

    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit)
                throws Asn1Exception {
      final boolean stopEarly = AlgorithmIdentifier.b;
      try {
	      // Checked before anything is written, so an out-of-range count leaves the buffer
	      // unchanged.
	      if (this.elements.length < 1 || this.elements.length > 4) {
	     		throw new Asn1ConsVioException(messages[3], this.elements.length);    		
	      }
	
	      int _bytes = 0;
	
	      // Iterating from the last element and writing the SEQUENCE header afterwards matches a
	      // buffer that grows from its end toward its front, leaving the elements in forward order
	      // in the output.
	      for (int i = this.elements.length - 1; i >= 0; --i) {
	          if (this.elements[i].getLength() >= 1 && this.elements[i].getLength() <= 256) {
		   	      _bytes += this.elements[i].encode(buffer, true);
	    		} else {
	    			// Elements after this one have already been written to the buffer when this
	    			// throws.
	    			throw new Asn1ConsVioException(messages[2], this.elements[i].getLength());    			
	    		}
	    		if (stopEarly) break;
	      }
	
	      if (explicit) {
	          // _bytes is now the total content length; for example, two strings encoded as 5 and
	          // 7 bytes give a SEQUENCE length of 12.
	          _bytes += buffer.encodeTagAndLength(Asn1Tag.SEQUENCE, _bytes);
	      }
	      return _bytes;
      } catch (Asn1Exception e) {
      	throw e;
      }
    }

    public void print(PrintStream _out, String _varName, int _level) {
      final boolean stopEarly = AlgorithmIdentifier.b;
      if (this.elements != null) {
          for (int _i = 0; _i < this.elements.length; _i++) {
              // Appends the index to the variable name, so "ou" prints its entries as "ou0", "ou1"
              // and so on.
              String _name = _varName + "" + _i + "";
              this.elements[_i].print(_out, _name, _level);
    		  if (stopEarly) break;
          }
       }
    }
}
