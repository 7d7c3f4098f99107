import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class DatetestTest {

	@Test
	void printedDateParsesBackWithItsOwnFormat() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Datetest.main(new String[0]);
		} finally {
			System.setOut(out);
		}

		String[] lines = buffer.toString().split("\\R");
		assertEquals(3, lines.length);
		assertEquals(lines[0], lines[2]);
		assertEquals(lines[2], new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").parse(lines[1]).toString());
	}
}
