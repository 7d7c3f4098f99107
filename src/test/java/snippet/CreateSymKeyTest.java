package snippet;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CreateSymKeyTest {

	private final CreateSymKey symKey = new CreateSymKey();

	/** What the job prints to System.out. */
	static String printed(ThrowingRunnable job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	void desKeyOnTheTokenEncryptsAndDecryptsText() throws Exception {
		symKey.createSymmetricKey(config("SymCreate"), PIN);

		byte[] encrypted = symKey.encrypt("des", "plain text".getBytes(), config("SymEncrypt"), PIN);

		assertNotEquals("plain text", new String(encrypted));
		String decrypted = printed(() -> symKey.decrypt("des", new String(encrypted), config("SymDecrypt"), PIN));
		assertEquals("plain text", decrypted.trim());
	}
}
