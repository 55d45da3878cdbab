/*
 * Runs the request, signing, sending and verification paths against a TSA server started once per
 * class from tsa-stub.jar in a child java process. The helpers build a provider for a URL path on
 * that server, a keystore map holding the four keys the factory reads, fresh options with a
 * time-based nonce, and temp files removed at exit. Verification results are compared as integer
 * codes.
 */
package co.com.garribex.kronos;

import static co.com.garribex.kronos.RequestTest.DATA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.kronos.asn1.TSQ;
import co.com.garribex.kronos.asn1.TSR;
import co.com.garribex.kronos.util.CryptoLibrary;
import co.com.garribex.kronos.util.FileOperator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sending, signing and verifying jobs of part 002, against the TSA stand-in in a child process. */
public class ProviderTest {

	static final String CLIENT_P12 = "../stubs/tsa/src/main/resources/client.p12";
	static Process tsa;
	static int port;

	@BeforeClass
	public static void startTsa() throws Exception {
		// The port is kept as an int because the proxy test passes it as a port number, not only
		// inside a URL.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		tsa = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
				"../stubs/tsa/target/tsa-stub.jar", String.valueOf(port)).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(tsa.getInputStream())).readLine();
		assertTrue("TSA stand-in did not start: " + line, line != null && line.contains("listening"));
	}

	@AfterClass
	public static void stopTsa() {
		tsa.destroy();
	}

	static TimeStampProvider provider(Map<String, Object> keystore, String path, String user, String password)
			throws Exception {
		return TimeStampProviderFactory.createInstance(keystore, "http://127.0.0.1:" + port + path, "SHA-256",
				user, password);
	}

	/**
	 * All four keys are always present, possibly null. The missing-entry test removes one key,
	 * which shows that the factory checks for the key's presence, not its value.
	 */
	static Map<String, Object> keystore(String path, byte[] bytes, KeyStore keyStore, String password) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("path", path);
		info.put("bytes", bytes);
		info.put("keyStore", keyStore);
		info.put("password", password);
		return info;
	}

	static Map<String, Object> nonce() {
		Map<String, Object> options = new HashMap<String, Object>();
		// nanoTime gives each request its own nonce, so the echoed nonce can be matched to its
		// request.
		options.put("nonce", BigInteger.valueOf(System.nanoTime()));
		options.put("certReq", true);
		return options;
	}

	static void assertMessage(String code, TimeStampException e) {
		// The expected message is the bundle text of the code after a fixed prefix; startsWith
		// allows detail, such as a key name, to follow it.
		assertTrue(e.getMessage(), e.getMessage().startsWith(
				"Kronos. " + GetMessageFromResource.consultarMensajeRespuesta(code, "timestamp")));
	}

	static File temp(String suffix, byte[] content) throws Exception {
		File file = File.createTempFile("kronos", suffix);
		file.deleteOnExit();
		new FileOperator().saveFileFromByte(file.getPath(), content);
		return file;
	}

	@Test
	public void sendsPlainWithCredentialsAndThroughTheProxy() throws Exception {
		TimeStampProvider plain = provider(new HashMap<String, Object>(), "/tsa", null, null);
		TSQ tsq = plain.generateStampRequest(DATA, nonce());
		// Passing false sends the request unsigned; the TSR must echo the request's nonce and
		// hash.
		TSR tsr = plain.sendStampRequest(tsq, false);
		assertEquals(0, tsr.getStatus());
		assertEquals(tsq.getNonce(), tsr.getNonce());
		assertArrayEquals(tsq.getHashedMsg(), tsr.getHashedMsg());

		assertEquals(0, provider(new HashMap<String, Object>(), "/auth/tsa", "kronos", "kronos-pass")
				.sendStampRequest(tsq, false).getStatus());
		try {
			// Wrong credentials surface as an IOException, not as a TimeStampException.
			provider(new HashMap<String, Object>(), "/auth/tsa", "kronos", "other").sendStampRequest(tsq, false);
			fail("wrong credentials");
		} catch (java.io.IOException expected) {
		}

		TimeStampProvider proxied = TimeStampProviderFactory.createInstance(null, "http://tsa.invalid/tsa",
				"SHA-256", "127.0.0.1", port);
		assertEquals(0, proxied.generateAndSendStampRequest(DATA, null, false).getStatus());
	}

	@Test
	public void signsWithAKeystoreByPathBytesOrKeyStore() throws Exception {
		byte[] bytes = Files.readAllBytes(new File(CLIENT_P12).toPath());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(CLIENT_P12), "clientpass".toCharArray());
		// Each map gives the client keystore in one form only, as a file path, raw bytes or a
		// loaded KeyStore, all with the same password.
		Map<?, ?>[] keystores = { keystore(CLIENT_P12, null, null, "clientpass"),
				keystore(null, bytes, null, "clientpass"), keystore(null, null, keyStore, "clientpass") };
		for (Map<?, ?> info : keystores) {
			@SuppressWarnings("unchecked")
			TimeStampProvider provider = provider((Map<String, Object>) info, "/tsa", null, null);
			TSQ tsq = provider.generateStampRequest(DATA, null);
			// The signed request must be larger than the bare DER request, and the server must
			// accept it when the signed flag is true.
			assertTrue(provider.signTSQ(tsq).length > tsq.getDerEncoded().length);
			assertEquals(0, provider.sendStampRequest(tsq, true).getStatus());
		}

		Map<String, Object> missing = keystore(CLIENT_P12, null, null, "clientpass");
		missing.remove("bytes");
		try {
			provider(missing, "/tsa", null, null);
			fail("missing entry");
		} catch (TimeStampException e) {
			assertMessage("T143", e);
			// The message ends with the name of the absent key.
			assertTrue(e.getMessage().endsWith("bytes"));
		}
		try {
			provider(keystore(CLIENT_P12, null, null, "wrong"), "/tsa", null, null);
			fail("wrong password");
		} catch (TimeStampException e) {
			assertMessage("T145", e);
		}
	}

	@Test
	public void verifiesBytesFileHashCertificateAndRequest() throws Exception {
		TimeStampProvider provider = provider(new HashMap<String, Object>(), "/tsa", null, null);
		TSQ tsq = provider.generateStampRequest(DATA, nonce());
		TSR tsr = provider.sendStampRequest(tsq, false);
		File file = temp(".txt", DATA);

		// The byte array, the file path and the precomputed SHA-256 hash all give 0, while other
		// bytes give 1.
		assertEquals(0, provider.verifyFileStamp(DATA, tsr, null));
		assertEquals(0, provider.verifyFileStamp(file.getPath(), tsr, null));
		assertEquals(0, provider.verifyHashStamp(CryptoLibrary.calculateHash("SHA-256", DATA), tsr, null));
		assertEquals(1, provider.verifyFileStamp("other".getBytes(), tsr, null));

		Map<String, Object> options = new HashMap<String, Object>();
		// The certificate option takes the path of a DER file holding the TSA certificate, copied
		// from the response itself.
		options.put("certificate", temp(".cer", tsr.getTSACertificate().getEncoded()).getPath());
		options.put(TimeStampConstants.TIME_STAMP_REQ, tsq);
		assertEquals(0, provider.verifyFileStamp(DATA, tsr, options));
		options.put(TimeStampConstants.TIME_STAMP_REQ, provider.generateStampRequest(DATA, null));
		// A fresh request without a nonce is not the one that was stamped, and it turns the result
		// into 16.
		assertEquals(16, provider.verifyFileStamp(DATA, tsr, options));
	}

	@Test
	public void verifiesAgainstACrl() throws Exception {
		TimeStampProvider provider = provider(new HashMap<String, Object>(), "/tsa", null, null);
		TSR tsr = provider.generateAndSendStampRequest(DATA, nonce(), false);
		KeyStore tsaStore = KeyStore.getInstance("PKCS12");
		tsaStore.load(new FileInputStream("../stubs/tsa/src/main/resources/tsa.p12"), "tsapass".toCharArray());
		X509Certificate tsaCert = (X509Certificate) tsaStore.getCertificate("tsa");
		PrivateKey tsaKey = (PrivateKey) tsaStore.getKey("tsa", "tsapass".toCharArray());

		Map<String, Object> options = new HashMap<String, Object>();
		// The CRL's update time is a minute before the stamp time, so the revocation already holds
		// at the stamp.
		Date before = new Date(tsr.getTime().getTime() - 60000);
		options.put(TimeStampConstants.CRL, crl(tsaCert, tsaKey, tsaCert.getSerialNumber(), before).getPath());
		assertEquals(21, provider.verifyFileStamp(DATA, tsr, options));
		// Revoking serial ten instead leaves the TSA certificate unlisted, as long as its own
		// serial is not ten, and the result returns to 0.
		options.put(TimeStampConstants.CRL, crl(tsaCert, tsaKey, BigInteger.TEN, before).getPath());
		assertEquals(0, provider.verifyFileStamp(DATA, tsr, options));
	}

	static File crl(X509Certificate issuer, PrivateKey key, BigInteger revoked, Date when) throws Exception {
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(issuer.getSubjectX500Principal());
		generator.setThisUpdate(when);
		generator.setNextUpdate(new Date(when.getTime() + 86400000L));
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		generator.addCRLEntry(revoked, when, CRLReason.keyCompromise);
		// Signing with the provider named BC needs that provider registered in this JVM. The DER
		// bytes go to a temp .crl file, and its path becomes the option.
		return temp(".crl", generator.generate(key, "BC").getEncoded());
	}

	@Test
	public void keepsReadsAndPrintsAResponse() throws Exception {
		TSR tsr = provider(new HashMap<String, Object>(), "/tsa", null, null)
				.generateAndSendStampRequest(DATA, nonce(), false);
		File file = temp(".tsr", new byte[0]);
		tsr.storeToFile(file.getPath());
		TSR read = new TSR(file.getPath());
		// Storing to a file and reading it back, and rebuilding from the DER bytes, must both give
		// identical encodings.
		assertArrayEquals(tsr.getDerEncoded(), read.getDerEncoded());
		assertArrayEquals(tsr.getDerEncoded(), new TSR(tsr.getDerEncoded()).getDerEncoded());

		// The response's accuracy is read back split into separate seconds, millis and micros
		// values.
		assertEquals(1, read.getAccuracySeconds());
		assertEquals(500, read.getAccuracyMillis());
		assertEquals(250, read.getAccuracyMicros());
		// Both times are cut to whole seconds before the comparison, so only the second-level
		// instant has to agree.
		assertEquals(tsr.getTime().getTime() / 1000, read.getTspTime().toCalendar().getTimeInMillis() / 1000);

		String printed = RequestTest.printed(read::printResponse);
		assertTrue(printed, printed.contains("Hashed message: " + CryptoLibrary.calculateHashString("SHA-256", DATA)));
		assertTrue(printed, printed.contains("Accuracy millis: 500"));
	}
}
