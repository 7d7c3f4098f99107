package bratafen;

import bratafen.CSR.CSRInfo;
import bratafen.certificates.CertificateProvider;
import bratafen.profiles.ProfileGenerator;
import bratafen.profiles.ProfileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test setup: the SoftHSM token under target/ (made once per build, before the first provider
 * loads) and the SunPKCS11 configuration that reaches it.
 */
public class TestToken {

	public static final String PIN = "1234";
	/**
	 * Serials start at milliseconds times 1000, so they pass those of any earlier run and leave
	 * 1000 per millisecond. For example, 1700000000000 becomes 1700000000000000.
	 */
	private static final AtomicLong SERIALS = new AtomicLong(System.currentTimeMillis() * 1000);
	private static boolean ready;

	/** The configuration text. Each caller names its own provider, since some jobs leave theirs registered. */
	public static synchronized String config(String name) throws Exception {
		if (!ready) {
			String conf = new String(Files.readAllBytes(Paths.get(System.getenv("SOFTHSM2_CONF"))));
			Matcher dir = Pattern.compile("directories.tokendir\\s*=\\s*(\\S+)").matcher(conf);
			// The match result is not checked. Without a tokendir line, group throws
			// IllegalStateException.
			dir.find();
			File tokens = new File(dir.group(1));
			tokens.mkdirs();
			// The token is created only while the token directory is empty, so it persists across
			// runs until the directory is cleared.
			if (tokens.list().length == 0) {
				Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test",
						"--pin", PIN, "--so-pin", "5678").redirectErrorStream(true).redirectOutput(new File(tokens, "../init.log")).start();
				if (init.waitFor() != 0)
					throw new IllegalStateException("softhsm2-util --init-token failed");
			}
			ready = true;
		}
		return "name = " + name + "\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n"
				+ "attributes(generate,*,*) = {\n  CKA_TOKEN = true\n}\n";
	}

	/** The same configuration as a file, for the jobs that take a path. */
	public static String configFile(String name) throws Exception {
		Path file = Paths.get("target", name + ".cfg");
		Files.write(file, config(name).getBytes());
		return file.toString();
	}

	/** The token as a key store, through a provider of its own that is never registered. */
	public static KeyStore keyStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS11",
				Security.getProvider("SunPKCS11").configure("--" + config("Check" + SERIALS.get())));
		store.load(null, PIN.toCharArray());
		return store;
	}

	/** A decimal serial, also used as an alias, that no earlier run has taken. */
	public static String serial() {
		return String.valueOf(SERIALS.incrementAndGet());
	}

	/** A root CA on the token, stored under its serial, for the jobs that issue from a CA. */
	public static X509Certificate rootCa(String name) throws Exception {
		// The serial is both the certificate serial and the token alias.
		return new CertificateProvider().generateCoreCertificate(serial(), subject("Test Root " + name),
				profile("self", null, 99), config(name), PIN);
	}

	/** What the job prints to System.out. */
	public static String printed(ThrowingRunnable job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush puts every print in the buffer, and the finally block restores System.out even
		// when the job throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	public static CSRInfo subject(String commonName) {
		CSRInfo info = new CSRInfo();
		info.setCommonname(commonName);
		info.setKeyAlgorithm("RSA");
		info.setKeySize(1024);
		info.setSignatureAlgorithm("SHA256withRSA");
		return info;
	}

	public static ProfileInfo profileInfo(String issuerType, String issuingAlias, int basicConstraint) {
		ProfileInfo profile = new ProfileInfo();
		profile.setIssuerType(issuerType);
		profile.setIssuingCAalias(issuingAlias);
		profile.setBasicConstraint(basicConstraint);
		profile.setProfileValidity(30);
		profile.setSignatureAlgorithm("SHA256withRSA");
		return profile;
	}

	public static byte[] profile(String issuerType, String issuingAlias, int basicConstraint) throws Exception {
		return new ProfileGenerator().createCertificateProfile(profileInfo(issuerType, issuingAlias, basicConstraint));
	}
}
