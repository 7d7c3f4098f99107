package snippet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Download's update URL is fixed: a JVM of its own reaches this machine's HTTPS server (port 443,
 * so run as root) through a hosts file and a trust store that holds the server's certificate.
 */
class DownloadTest {

	private static final String HOST = "www.vendor.example";
	private static HttpsServer server;
	/**
	 * Volatile because the test thread sets it while the server's handler thread reads it.
	 */
	private static volatile long length;

	@BeforeAll
	static void serveUpdate() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=" + HOST);
		// Valid from one minute ago (60000 ms) to one day ahead (86400000 ms), so small clock
		// differences at start do not make it not yet valid; the DNS SAN lets the client's host
		// name check pass.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000), name, pair.getPublic())
				.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, HOST)))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

		KeyStore keys = KeyStore.getInstance("PKCS12");
		// Loading with null makes an empty in-memory store; only the trust store is written to
		// disk, since the server uses the key store directly.
		keys.load(null, null);
		keys.setKeyEntry("server", pair.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("server", cert);
		try (OutputStream out = new FileOutputStream("target/download-trust.p12")) {
			trust.store(out, "secret".toCharArray());
		}
		// The child JVM's hosts file maps the fixed host to loopback, so no system setting has to
		// change.
		Files.write(Paths.get("target/download-hosts"), ("127.0.0.1 " + HOST + "\n").getBytes());

		KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
		managers.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		// Port 443 is the default port for an https URL; binding it usually needs root.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/updates/update.xml", exchange -> {
			byte[] body = { 1, 2, 3, 4, 5, 6, 7, 8 };
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			// With length 8 the response carries Content-Length 8, matching the eight-byte body;
			// with 0 HttpServer switches to chunked encoding and sends no length.
			exchange.sendResponseHeaders(200, length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	/** Runs Download.main in a JVM pointed at this machine by settings only, and returns what it printed. */
	static String download() throws Exception {
		Process run = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djdk.net.hosts.file=target/download-hosts", "-Djavax.net.ssl.trustStore=target/download-trust.p12",
				"-Djavax.net.ssl.trustStorePassword=secret", "-cp", System.getProperty("java.class.path"), Download.class.getName())
				.redirectErrorStream(true).start();
		// Reads all output before waitFor so a full pipe cannot block the child.
		String printed = new String(run.getInputStream().readAllBytes());
		// The child must exit with 0 even when it refuses the download.
		assertEquals(0, run.waitFor());
		return printed;
	}

	@Test
	void xmlUpdateIsDownloadedAndAnUnknownLengthIsRefused() throws Exception {
		length = 8;
		assertTrue(download().contains("Downloaded"));

		length = 0; // chunked: no Content-Length
		String printed = download();
		assertTrue(printed.contains("The length of the file is unknown."), printed);
		assertFalse(printed.contains("Downloaded"));
	}
}
