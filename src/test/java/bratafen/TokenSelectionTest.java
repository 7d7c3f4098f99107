package bratafen;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import bratafen.CSR.CSRGenerator;

import org.junit.jupiter.api.Test;

/**
 * The "~"-joined configurations every job walks. Runs in a JVM of its own (see the pom): a PKCS#11
 * login lasts for the process, and a wrong PIN is only checked while nobody is logged in.
 */
class TokenSelectionTest {

	/**
	 * The library path does not exist, so this configuration can never load.
	 */
	private static final String MISSING = "name = Missing\nlibrary = /nonexistent/libpkcs11.so\n";

	@Test
	void firstConfigurationThatOpensWithThePinIsUsed() throws Exception {
		CSRGenerator generator = new CSRGenerator();

		Exception wrongPin = assertThrows(Exception.class,
				() -> generator.generateTokenCSR("wrong", subject("Wrong"), config("WrongA") + "~" + config("WrongB"), "0000"));
		assertEquals("load failed", wrongPin.getMessage());

		Exception none = assertThrows(Exception.class,
				() -> generator.generateTokenCSR("none", subject("None"), MISSING + "~" + MISSING, PIN));
		assertEquals("pkcs11 not found", none.getMessage());

		String alias = "second" + serial();
		// The unloadable first configuration is passed over, so the key is created through the
		// second.
		assertNotNull(generator.generateTokenCSR(alias, subject("Second"), MISSING + "~" + config("Second"), PIN));
		assertTrue(keyStore().isKeyEntry(alias));
	}
}
