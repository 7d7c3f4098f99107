/*
 * Checks that a profile serialized by createCertificateProfile reads back to the same values and
 * re-serializes to identical bytes. It also checks that createKeyProfile reports "success" or
 * "load failed" according to the token PIN.
 */
package bratafen.profiles;

import static bratafen.TestToken.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class ProfileGeneratorTest {

	private final ProfileGenerator generator = new ProfileGenerator();

	@Test
	void extractedProfileIsTheOneCreated() throws Exception {
		ProfileInfo profile = profileInfo("ca", "100", 2);
		profile.setIskeyUsageUse(true);
		profile.setKeyUsage("true,false,false,false,false,true,true,false,false");
		profile.setSubjectAlternativeName(new String[] { "1#user@example.org" });
		byte[] data = generator.createCertificateProfile(profile);

		ProfileInfo extracted = generator.extractCertificateProfile(data);

		// Byte-for-byte equality of the second serialization means no field is lost or altered in
		// the round trip.
		assertArrayEquals(data, generator.createCertificateProfile(extracted));
		assertEquals("100", extracted.getIssuingCAalias());
		assertEquals(2, extracted.getBasicConstraint());
		assertArrayEquals(new String[] { "1#user@example.org" }, extracted.getSubjectAlternativeName());

		ByteArrayOutputStream other = new ByteArrayOutputStream();
		new ObjectOutputStream(other).writeObject(new Date());
		// extractCertificateProfile must refuse a serialized object of another class instead of
		// reading it as a profile.
		assertThrows(InvalidClassException.class, () -> generator.extractCertificateProfile(other.toByteArray()));
	}

	@Test
	void keyProfileSucceedsWithTheRightPinOnly() throws Exception {
		// the right PIN first: a success logs the token out, so the wrong PIN is then checked
		Provider callers = new BouncyCastleProvider();
		// The test registers its own provider instance, so the assertSame below can tell whether
		// createKeyProfile replaced or removed it.
		Security.addProvider(callers);
		assertEquals("success", generator.createKeyProfile("profile", PIN, config("KeyProfile")));
		assertSame(callers, Security.getProvider("BC")); // the caller's registration stays
		assertEquals("load failed", generator.createKeyProfile("profile", "0000", config("KeyProfileWrong")));
	}
}
