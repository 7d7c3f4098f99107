/*
 * Runs Datetest and expects three lines. The first and third are equal, and the second, parsed
 * with the Date.toString pattern, renders back as the third.
 */
import static bratafen.TestToken.printed;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class DatetestTest {

	@Test
	void printedDateParsesBackWithItsOwnFormat() throws Exception {
		String[] lines = printed(() -> Datetest.main(new String[0])).split("\\R");
		assertEquals(3, lines.length);
		assertEquals(lines[0], lines[2]);
		assertEquals(lines[2], new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").parse(lines[1]).toString());
	}
}
