/*
 * Builds a new self-signed key pair and a trust store holding its certificate with the JDK
 * keytool, then serves the ProvisioningService over HTTPS with that key. The client is started in
 * child JVMs and must succeed when it is given the trust store and fail the handshake without it.
 */
package welrorio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ProvisioningService;

/**
 * HTTPS against the stand-in serving from a keystore; each client runs in a JVM of its own, since
 * the trust store it takes from welrorio.properties holds for the whole process.
 */
public class HttpsTest {
	private static final File DIR = new File("target/https").getAbsoluteFile();
	private static ProvisioningService service;
	private static String url;

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Runs keytool in the target directory, so relative file names land there; any non-zero
		// exit fails the setup.
		assertTrue(new ProcessBuilder(cmd).directory(DIR).inheritIO().start().waitFor() == 0);
	}

	@BeforeClass
	public static void startService() throws Exception {
		DIR.mkdirs();
		// Old files are removed first because keytool refuses to generate or import under an alias
		// that already exists in the store.
		for (String f : new String[] { "service.jks", "service.cer", "trust.jks" }) new File(DIR, f).delete();
		// The CN and the subject alternative name are both localhost, so the client's host name
		// check passes for the URL built below.
		keytool("-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keystore", "service.jks", "-storepass", "changeit",
				"-keypass", "changeit", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2");
		keytool("-exportcert", "-alias", "service", "-keystore", "service.jks", "-storepass", "changeit", "-file", "service.cer");
		keytool("-importcert", "-noprompt", "-alias", "service", "-file", "service.cer", "-keystore", "trust.jks",
				"-storetype", "JKS", "-storepass", "changeit");
		service = new ProvisioningService(Map.of("admin", "secret"));
		// Port 0 lets the service choose a free port, and the port returned by start goes into the
		// URL.
		url = "https://localhost:" + service.start(0, new File(DIR, "service.jks").getPath(), "changeit") + "/UP.asmx";
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	private static String client(String properties) throws Exception {
		File beside = new File(DIR, properties == null ? "plain" : "trusting dir");
		beside.mkdirs();
		if (properties != null)
			Files.write(new File(beside, "welrorio.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));
		// beside comes first on the class path, so its welrorio.properties is found before any
		// other copy; stderr is merged so that the handshake exception shows in the returned text.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				beside + File.pathSeparator + System.getProperty("java.class.path"), "welrorio.Main",
				"-url", url, "-u", "admin", "-p", "secret", "check_server").redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	@Test
	public void trustedCertificateIsAccepted() throws Exception {
		// Backslashes become slashes because a properties file treats a backslash as an escape.
		String out = client("rmi.ssl.trust.keystore.location=" + new File(DIR, "trust.jks").getPath().replace("\\", "/") + "\n");
		assertTrue(out, out.contains("SUCCESS ID:"));
	}

	@Test
	public void untrustedCertificateEndsWithTheError() throws Exception {
		String out = client(null);
		assertTrue(out, out.contains("SSLHandshakeException"));
		assertFalse(out, out.contains("SUCCESS ID:"));
	}
}
