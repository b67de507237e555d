/*
 * Checks PDSName and OrganizationalUnitNames against BER bytes that tlv and sequence build by
 * hand, so the expected bytes do not come from the code under test. Every encoding goes through
 * encode, which also checks that the returned count matches the bytes written. Round trips compare
 * bytes on encode and equals and hashCode on decode. Sizes outside the accepted range must throw
 * Asn1ConsVioException on both encode and decode, and print must label each element with its
 * index.
 */
package tr.gov.norverix.uekae.esya.asn.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ConsVioException;
import com.objsys.asn1j.runtime.Asn1PrintableString;

/**
 * PDSName and OrganizationalUnitNames against BER written out by hand (X.690).
 */
class X509TypesTest {

	/** Tag, definite length (short or long form) and contents. */
	private static byte[] tlv(int tag, byte[]... contents) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] c : contents) {
			body.writeBytes(c);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int n = body.size();
		// From 256 content bytes on, the long form 0x82 is followed by two length octets, so 300
		// bytes give 82 01 2C; from 128 on it is 0x81 and one octet, so 200 bytes give 81 C8.
		if (n >= 0x100) {
			out.write(0x82);
			out.write(n >> 8);
		} else if (n >= 0x80) {
			out.write(0x81);
		}
		// write(int) keeps only the low eight bits, so this is the single length octet or the
		// second of two.
		out.write(n);
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	private static byte[] sequence(String... names) {
		// Each name becomes a PrintableString (tag 0x13) inside one SEQUENCE (tag 0x30).
		return tlv(0x30, Arrays.stream(names).map(s -> tlv(0x13, s.getBytes(StandardCharsets.US_ASCII))).toArray(byte[][]::new));
	}

	private static OrganizationalUnitNames names(String... names) {
		return new OrganizationalUnitNames(Arrays.stream(names).map(Asn1PrintableString::new).toArray(Asn1PrintableString[]::new));
	}

	/**
	 * Lets the lambdas call encode, which throws checked exceptions.
	 */
	private interface Encoder {
		int encode(Asn1BerEncodeBuffer buffer) throws Exception;
	}

	/** The bytes that the encoder writes, which must be as many as it says. */
	private static byte[] encode(Encoder encoder) throws Exception {
		Asn1BerEncodeBuffer buffer = new Asn1BerEncodeBuffer();
		int count = encoder.encode(buffer);
		byte[] bytes = buffer.toByteArray();
		// Catches an encoder that writes bytes but reports a different count.
		assertEquals(bytes.length, count);
		return bytes;
	}

	@Test
	void pdsNameEncodesAndDecodes() throws Exception {
		assertArrayEquals(new byte[] { 0x13, 3, 'A', 'B', 'C' }, encode(b -> new PDSName("ABC").encode(b, true)));
		PDSName decoded = new PDSName();
		decoded.decode(new Asn1BerDecodeBuffer(new byte[] { 0x13, 3, 'A', 'B', 'C' }), true, 0);
		assertEquals("ABC", decoded.value);
	}

	@ParameterizedTest
	@ValueSource(ints = { 0, 17 })
	void pdsNameOutOfRangeThrows(int length) {
		String value = "A".repeat(length);
		assertThrows(Asn1ConsVioException.class, () -> encode(b -> new PDSName(value).encode(b, true)));
		// The input is well-formed BER, so the exception can only come from the length check and
		// not from a bad tag.
		assertThrows(Asn1ConsVioException.class, () -> new PDSName()
				.decode(new Asn1BerDecodeBuffer(tlv(0x13, value.getBytes(StandardCharsets.US_ASCII))), true, 0));
	}

	@ParameterizedTest
	@ValueSource(ints = { 1, 4 })
	void organizationalUnitNamesRoundTripAndCompare(int count) throws Exception {
		// copyOf keeps the first count names. With 4 names the elements take 7 + 203 + 10 + 8 =
		// 228 bytes, so the sequence header is 30 81 E4, and the 200-character name needs 13 81
		// C8.
		String[] values = Arrays.copyOf(new String[] { "Sales", "X".repeat(200), "Research", "Ankara" }, count);
		OrganizationalUnitNames names = names(values);
		assertArrayEquals(sequence(values), encode(b -> names.encode(b, true)));
		OrganizationalUnitNames decoded = new OrganizationalUnitNames();
		decoded.decode(new Asn1BerDecodeBuffer(sequence(values)), true, 0);
		assertEquals(names, decoded);
		assertEquals(names.hashCode(), decoded.hashCode());
		// Changing the last element also covers count 1, where it is the only element.
		values[count - 1] = "Other";
		assertNotEquals(names, names(values));
	}

	@Test
	void organizationalUnitNamesOutOfRangeThrow() {
		String[] five = { "A", "B", "C", "D", "E" };
		String[] longName = { "Y".repeat(257) };
		// Covers too many elements, none (sequence gives 30 00), and one name of 257 characters
		// (13 82 01 01).
		for (String[] values : new String[][] { five, {}, longName }) {
			assertThrows(Asn1ConsVioException.class, () -> encode(b -> names(values).encode(b, true)));
			assertThrows(Asn1ConsVioException.class,
					() -> new OrganizationalUnitNames().decode(new Asn1BerDecodeBuffer(sequence(values)), true, 0));
		}
	}

	@Test
	void organizationalUnitNamesPrintEachElement() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		names("Sales", "Ankara").print(new PrintStream(out, true, StandardCharsets.UTF_8), "ou", 0);
		String printed = out.toString(StandardCharsets.UTF_8);
		// The printed text is passed as the failure message, so a failed check shows the real
		// output.
		assertTrue(printed.contains("ou0") && printed.contains("Sales") && printed.contains("ou1") && printed.contains("Ankara"), printed);
	}
}
