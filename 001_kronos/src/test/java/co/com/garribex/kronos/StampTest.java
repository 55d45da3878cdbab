/*
 * Runs stamping and verification end to end against a TSA server that is started once per class
 * from tsa-stub.jar, in a child java process on a free port. The stamp and verify helpers wrap the
 * request and verification objects, so each test varies only the path, data, hash flag, algorithm
 * and authentication. Failures are checked with assertFails from ValidationTest. Paths are
 * relative, so the tests must run from the module directory.
 */
package co.com.garribex.kronos;

import static co.com.garribex.kronos.ValidationTest.DATA;
import static co.com.garribex.kronos.ValidationTest.assertFails;
import static co.com.garribex.kronos.ValidationTest.clientP12;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.kronos.authentications.TSACertiTokenAuthentication;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.kronos.authentications.TSAWithoutAuthentication;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.kronos.response.TSR;
import co.com.garribex.kronos.utils.Utilities;
import co.com.garribex.kronos.verify.TSAVerificationParameters;
import co.com.garribex.kronos.verify.TimeStampVerify;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stamping and verifying jobs of part 001, against the TSA stand-in in a child process. */
public class StampTest {

	static Process tsa;
	static String base;

	@BeforeClass
	public static void startTsa() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed so the child can
		// bind that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		tsa = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
				"../stubs/tsa/target/tsa-stub.jar", String.valueOf(port)).redirectErrorStream(true).start();
		// Errors are merged into the same stream, so if the child fails to start, the assertion
		// message shows its first error line instead of the listening line.
		String line = new BufferedReader(new InputStreamReader(tsa.getInputStream())).readLine();
		assertTrue("TSA stand-in did not start: " + line, line != null && line.contains("listening"));
		base = "http://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stopTsa() {
		tsa.destroy();
	}

	/**
	 * The null second argument is the slot that the refusal test fills with an OID string; every
	 * stamp made through this helper leaves it empty.
	 */
	static ResponseTimeStamp stamp(String path, byte[] data, boolean isHash, String algorithm,
			TSAAuthentication auth) throws Exception {
		return new TimeStampObject(new TSAProperties(base + path, null, data, isHash, algorithm, auth))
				.stampObject();
	}

	static ResponseTimeStamp verify(TSR tsr, byte[] data, boolean isHash) throws Exception {
		return new TimeStampVerify(new TSAVerificationParameters(tsr.getTSRstampResponse(), data, isHash))
				.verifyStamp();
	}

	@Test
	public void stampsBytesWithoutAuthentication() throws Exception {
		// A null algorithm ends up as SHA-1, as the assertions show. Cloning gives each call its
		// own array, so the digest comparisons always use the original bytes.
		ResponseTimeStamp response = stamp("/tsa", DATA.clone(), false, null, new TSAWithoutAuthentication());
		assertTrue(response.isExito());
		TSR tsr = response.getResponseTSR();
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), tsr.getHashedMsg());
		assertEquals("SHA-1", tsr.getHashAlgorithm());
		assertEquals("1.2.3.4.1", tsr.getPolicyId().getId());
		assertNotNull(tsr.getSerialNumber());
		assertNotNull(tsr.getNonce());
		assertTrue(Math.abs(tsr.getTimeStamp().getTime() - System.currentTimeMillis()) < 60000);
		assertEquals("CN=Kronos Test TSA, O=Kronos, C=CO", tsr.getTsaName());
		assertNotNull(tsr.getTsaCertificate());
		// Parsing the raw response again must yield the same token, so getTSRstampResponse carries
		// enough to rebuild it.
		assertArrayEquals(tsr.getTSRstampToken(), new TSR(tsr.getTSRstampResponse()).getTSRstampToken());
	}

	@Test
	public void stampsAndVerifiesAPrecomputedHash() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		// With the flag set to true, the bytes are taken as the SHA-256 digest itself, so the
		// stamped hashed message is exactly that array.
		TSR tsr = stamp("/tsa", hash.clone(), true, "SHA-256", new TSAWithoutAuthentication()).getResponseTSR();
		assertArrayEquals(hash, tsr.getHashedMsg());

		// One stamp verifies both from the document, which the verifier hashes again, and from the
		// ready hash. Other content fails, with T001 as its first message code.
		assertTrue(verify(tsr, DATA.clone(), false).isExito());
		ResponseTimeStamp byHash = verify(tsr, hash, true);
		assertTrue(byHash.isExito());
		assertNotNull(byHash.getResponseTSR());
		ResponseTimeStamp other = verify(tsr, "otro".getBytes(), false);
		assertFalse(other.isExito());
		assertEquals("T001", other.getMessageResponse().get(0).getCodigo());
	}

	@Test
	public void stampsWithUserAndPassword() throws Exception {
		assertTrue(stamp("/auth/tsa", DATA.clone(), false, null,
				new TSAUserPassAuthentication("kronos", "kronos-pass")).isExito());
		assertFails("T109", () -> stamp("/auth/tsa", DATA.clone(), false, null,
				new TSAUserPassAuthentication("kronos", "otra")));
	}

	@Test
	public void stampsWithACertificate() throws Exception {
		assertTrue(stamp("/tsa", DATA.clone(), false, null, new TSACertAuthentication(clientP12(), "clientpass"))
				.isExito());

		// A fresh JVM has no "BC" provider registered before the first signed request.
		Security.removeProvider("BC");
		// Removing the provider again after getKeyStore makes the signed request start without a
		// BC provider, whatever getKeyStore left registered.
		KeyStore ks = Utilities.getKeyStore(clientP12(), "clientpass", "PKCS12");
		Security.removeProvider("BC");
		assertTrue(stamp("/tsa", DATA.clone(), false, null, new TSACertAuthentication(
				(X509Certificate) ks.getCertificate("client"),
				(PrivateKey) ks.getKey("client", "clientpass".toCharArray()))).isExito());

		// The TSA's own keystore opens correctly, but the server must refuse it as a client
		// certificate, which ends in T109.
		byte[] untrusted = Files.readAllBytes(new File("../stubs/tsa/src/main/resources/tsa.p12").toPath());
		assertFails("T109", () -> stamp("/tsa", DATA.clone(), false, null,
				new TSACertAuthentication(untrusted, "tsapass")));
	}

	@Test
	public void stampsThroughTheCertiTokenSigningService() throws Exception {
		X509Certificate client = (X509Certificate) Utilities.getKeyStore(clientP12(), "clientpass", "PKCS12")
				.getCertificate("client");
		// The serial is sent as uppercase hex and the issuer as the RFC 2253 name that getName
		// returns by default.
		assertTrue(stamp("/tsa", DATA.clone(), false, null, new TSACertiTokenAuthentication(base + "/sign",
				"kronos", "kronos-pass", client.getSerialNumber().toString(16).toUpperCase(),
				client.getIssuerX500Principal().getName())).isExito());

		// A refusal or a server error of the signing service is no signature to send.
		assertFails("T119", () -> stamp("/tsa", DATA.clone(), false, null, new TSACertiTokenAuthentication(
				base + "/sign", "kronos", "otra", "01", "CN=x")));
		// A loopback server on a system-chosen port answers every request with status 500 and no
		// body, so the signing call fails at the HTTP level.
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			assertFails("T119", () -> stamp("/tsa", DATA.clone(), false, null, new TSACertiTokenAuthentication(
					"http://127.0.0.1:" + failing.getAddress().getPort() + "/sign", "kronos", "kronos-pass",
					"01", "CN=x")));
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void refusedOrUnreachableRequestsFail() throws Exception {
		// The MD5 request and the request that carries the OID string each fail with their own
		// code.
		assertFails("T110128", () -> stamp("/tsa", DATA.clone(), false, "MD5", new TSAWithoutAuthentication()));
		assertFails("T110256", () -> new TimeStampObject(new TSAProperties(base + "/tsa", "1.2.3.4.2",
				DATA.clone(), false, null, new TSAWithoutAuthentication())).stampObject());
		// A port that was just freed has nothing listening, so the connection fails and the call
		// ends in T108.
		int free;
		try (ServerSocket socket = new ServerSocket(0)) {
			free = socket.getLocalPort();
		}
		assertFails("T108", () -> new TimeStampObject(new TSAProperties("http://127.0.0.1:" + free + "/tsa",
				null, DATA.clone(), false, null, new TSAWithoutAuthentication())).stampObject());
	}
}
