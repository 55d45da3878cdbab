/*
 * Covers argument checks for stamping and verification, the validate calls of the authentications,
 * refusal of bad URLs and algorithms, message lookup, and the file and keystore utilities. DATA,
 * assertFails and clientP12 are shared with StampTest.
 */
package co.com.garribex.kronos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.kronos.authentications.TSACertiTokenAuthentication;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.kronos.authentications.TSAWithoutAuthentication;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.utils.Utilities;
import co.com.garribex.kronos.verify.TSAVerificationParameters;
import co.com.garribex.kronos.verify.TimeStampVerify;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** The jobs and error paths of part 001 that need no TSA. */
public class ValidationTest {

	static final byte[] DATA = "documento".getBytes();

	/** Asserts that the call fails with a message that starts with the text of the code. */
	static void assertFails(String code, Call call) {
		// fail throws AssertionError, which is an Error and not an Exception, so it passes both
		// catch blocks and reports the missing exception.
		try {
			call.run();
			fail("expected " + code);
		} catch (KronosException e) {
			// Only the prefix is compared, because callers may append detail to the code text, as
			// the authentication checks do.
			assertTrue(e.getMessage(), e.getMessage().startsWith(KronosException.getMessage(code)));
		} catch (Exception e) {
			// Any other exception fails the test with the cause attached.
			throw new AssertionError(e);
		}
	}

	/**
	 * Works like Runnable but may throw checked exceptions, so lambdas can call constructors and
	 * methods that declare them.
	 */
	interface Call {
		void run() throws Exception;
	}

	static TimeStampObject stamper(String url, byte[] data, String algorithm, TSAAuthentication auth)
			throws KronosException {
		return new TimeStampObject(new TSAProperties(url, null, data, false, algorithm, auth));
	}

	@Test
	public void propertiesRefuseEmptyBytesUrlOrAuthentication() {
		TSAWithoutAuthentication none = new TSAWithoutAuthentication();
		// None of these calls reach stampObject, so construction alone must refuse empty bytes, an
		// empty URL or a null authentication.
		assertFails("T103", () -> stamper("http://localhost/tsa", new byte[0], null, none));
		assertFails("T103", () -> stamper("", DATA, null, none));
		assertFails("T103", () -> stamper("http://localhost/tsa", DATA, null, null));
		assertFails("T103", () -> new TimeStampObject(
				new TSAProperties("http://localhost/tsa", null, null, none)));
	}

	@Test
	public void verificationRefusesEmptyInputOrABadStamp() {
		assertFails("T104", () -> new TimeStampVerify(new TSAVerificationParameters(null, DATA, false)));
		assertFails("T104", () -> new TimeStampVerify(new TSAVerificationParameters(DATA, new byte[0], true)));
		// Bytes that are not a time-stamp response pass the constructor checks but fail when
		// verifyStamp reads them.
		assertFails("T114", () -> new TimeStampVerify(new TSAVerificationParameters(DATA, DATA, false)).verifyStamp());
	}

	@Test
	public void authenticationsRefuseEmptyOrWrongFields() throws Exception {
		assertFails("T101", () -> new TSAUserPassAuthentication("", "clave").validate());
		assertFails("T101", () -> new TSAUserPassAuthentication("usuario", null).validate());
		assertFails("T102", () -> new TSACertAuthentication(clientP12(), "otra").validate());
		assertFails("T102", () -> new TSACertAuthentication((X509Certificate) null, null).validate());

		String[] fields = { "http://localhost/sign", "usuario", "clave", "0a1b", "CN=Emisor" };
		// Each pass blanks one of the five fields, with an empty string at even indexes and null
		// at odd ones, so a missing URL, user, password, serial or issuer must each throw. Only
		// the exception type is checked.
		for (int i = 0; i < fields.length; i++) {
			String[] f = fields.clone();
			f[i] = i % 2 == 0 ? "" : null;
			TSACertiTokenAuthentication auth = new TSACertiTokenAuthentication(f[0], f[1], f[2], f[3], f[4]);
			try {
				auth.validate();
				fail("field " + i);
			} catch (KronosException expected) {
			}
		}
		assertTrue(new TSACertiTokenAuthentication(fields[0], fields[1], fields[2], fields[3], fields[4]).isValid());
	}

	@Test
	public void badUrlOrAlgorithmIsRefusedBeforeSending() {
		TSAWithoutAuthentication none = new TSAWithoutAuthentication();
		assertFails("T106", () -> stamper("no es una url", DATA, null, none).stampObject());
		assertFails("T105", () -> stamper("http://localhost/tsa", DATA, "SHA-224", none).stampObject());
		assertFails("T112", () -> stamper("http://localhost/tsa", DATA, "SHA-999", none).stampObject());
	}

	@Test
	public void messagesComeFromTheResourceOrFallBack() {
		assertEquals("Las propiedades de la solicitud a la TSA no son v\u00e1lidas.", KronosException.getMessage("T103"));
		// An unknown code is not thrown as MissingResourceException; it is turned into a text that
		// names that exception and the code.
		assertTrue(KronosException.getMessage("T999").endsWith("(MissingResourceException) : T999"));
	}

	@Test
	public void utilitiesReadConfigurationFilesAndKeystores() throws Exception {
		assertEquals("http://localhost:8318/sign", Utilities.getProperty(Utilities.URL_MS_SIGN));

		File file = File.createTempFile("kronos", ".bin");
		file.deleteOnExit();
		Utilities.saveBytesToFile(file.getPath(), DATA);
		assertArrayEquals(DATA, Utilities.getBytesFromFile(file.getPath()));

		assertTrue(Utilities.getKeyStore(clientP12(), "clientpass", "PKCS12").isKeyEntry("client"));
	}

	static byte[] clientP12() throws Exception {
		// The relative path resolves against the working directory, so the tests must run from the
		// module directory.
		return Files.readAllBytes(new File("../stubs/tsa/src/main/resources/client.p12").toPath());
	}
}
