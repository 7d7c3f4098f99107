/*
 * Checks that encode turns seven bytes, negative ones included, into twelve padded Base64
 * characters and that decode restores them.
 */
package bratafen.encoder;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DataEncoderTest {

	@Test
	void decodeGivesTheEncodedBytesBack() {
		DataEncoder encoder = new DataEncoder();
		byte[] data = { 0, 1, -2, 127, -128, 64, 33 };

		String encoded = encoder.encode(data);

		assertEquals("AAH+f4BAIQ==", encoded);
		assertArrayEquals(data, encoder.decode(encoded));
	}
}
