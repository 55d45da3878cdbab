/*
 * Builds time-stamp requests from bytes, files and ready hashes, then checks their fields, their
 * DER round trip and their printout without sending anything. It also covers refusal of options of
 * the wrong type and of unknown algorithm names, the hex form of hashes, and TSPDate parsing,
 * comparison and conversion.
 */
package co.com.garribex.kronos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.kronos.asn1.TSQ;
import co.com.garribex.kronos.util.CryptoLibrary;
import co.com.garribex.kronos.util.FileOperator;
import co.com.garribex.kronos.util.TSPDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Test;

/** The jobs and error paths of part 002 that need no TSA. */
public class RequestTest {

	static final byte[] DATA = "document".getBytes();

	static TimeStampProvider provider(String algorithm) throws Exception {
		// The URL is never contacted, because no test here sends a request.
		return TimeStampProviderFactory.createInstance(new HashMap<String, Object>(),
				"http://localhost/tsa", algorithm, null, null);
	}

	static Map<String, Object> options() {
		Map<String, Object> options = new HashMap<String, Object>();
		// Every option key is filled, so each request carries a policy, nonce 42, a certificate
		// request and one non-critical extension with value 0a0b.
		options.put("reqPolicy", "1.2.3.4.1");
		options.put("nonce", BigInteger.valueOf(42));
		options.put("certReq", true);
		LinkedList<TimeStampExtension> extensions = new LinkedList<TimeStampExtension>();
		extensions.add(new TimeStampExtension("1.2.3.4.9", false, new byte[] { 0x0a, 0x0b }));
		options.put("extensions", extensions);
		return options;
	}

	static void assertRequest(TSQ tsq, byte[] hash) {
		assertArrayEquals(hash, tsq.getHashedMsg());
		// That OID is the registered identifier of SHA-256, matching the provider's algorithm.
		assertEquals("2.16.840.1.101.3.4.2.1", tsq.getHashAlgorithmOid());
		assertEquals("1.2.3.4.1", tsq.getReqPolicy());
		assertEquals(BigInteger.valueOf(42), tsq.getNonce());
		assertTrue(tsq.getCertReq());
		TimeStampExtension extension = tsq.getExtensions().iterator().next();
		assertEquals("1.2.3.4.9", extension.getExtensionOID());
		assertFalse(extension.getIsACriticalExtension());
		// Read back as the DER OCTET STRING that holds the value.
		assertArrayEquals(new byte[] { 4, 2, 0x0a, 0x0b }, extension.getExtensionValue());
	}

	@Test
	public void buildsRequestsFromBytesFileAndHash() throws Exception {
		TimeStampProvider provider = provider("SHA-256");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		assertRequest(provider.generateStampRequest(DATA, options()), hash);
		assertRequest(provider.generateStampRequestHash(hash, options()), hash);

		File file = File.createTempFile("kronos", ".txt");
		file.deleteOnExit();
		new FileOperator().saveFileFromByte(file.getPath(), DATA);
		assertArrayEquals(DATA, new FileOperator().readFileToByteArray(file.getPath()));
		TSQ fromFile = provider.generateStampRequest(file.getPath(), options());
		assertRequest(fromFile, hash);
		// Parsing the DER encoding back must keep every field of the file-based request.
		assertRequest(new TSQ(fromFile.getDerEncoded()), hash);

		TSQ plain = provider.generateStampRequest(DATA, null);
		assertEquals(null, plain.getNonce());
		assertFalse(plain.getCertReq());
		assertTrue(plain.getExtensions().isEmpty());
	}

	@Test
	public void printedRequestShowsTheHashInHex() throws Exception {
		TSQ tsq = provider("SHA-256").generateStampRequest(DATA, options());
		String printed = printed(tsq::printRequest);
		assertTrue(printed, printed.contains("Hashed message: " + CryptoLibrary.calculateHashString("SHA-256", DATA)));
		// 04020a0b is the extension's OCTET STRING: tag 4, length 2, then the two value bytes.
		assertTrue(printed, printed.contains("Value: 04020a0b"));
	}

	/** What the call prints on System.out. */
	static String printed(Runnable print) {
		// System.out is restored in finally, so a failing print does not leave later output
		// captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			print.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void optionsOfTheWrongTypeGiveTheirMessage() throws Exception {
		String[][] cases = { { "reqPolicy", "T124" }, { "extensions", "T125" }, { "nonce", "T127" },
				{ "certReq", "T131" } };
		for (String[] c : cases) {
			Map<String, Object> options = options();
			// A plain Object is the wrong type for every key. The message must equal the code's
			// text exactly, with no detail appended.
			options.put(c[0], new Object());
			try {
				provider("SHA-256").generateStampRequest(DATA, options);
				fail(c[0]);
			} catch (TimeStampException e) {
				assertEquals("Kronos. " + GetMessageFromResource.consultarMensajeRespuesta(c[1], "timestamp"),
						e.getMessage());
			}
		}
	}

	@Test(expected = TimeStampException.class)
	public void unknownAlgorithmIsRefused() throws Exception {
		// The name without the hyphen is not accepted as a digest name.
		provider("SHA256").generateStampRequest(DATA, null);
	}

	@Test
	public void hashesKeepTwoHexDigitsPerByte() throws Exception {
		byte[] data = null;
		// Tries the strings 0, 1, 2 and so on until a digest's first byte is below 0x10, which
		// happens for about one string in sixteen. The hex form must still be 64 characters, so
		// the leading zero digit has to be kept.
		for (int i = 0; data == null; i++) {
			byte[] candidate = String.valueOf(i).getBytes();
			if ((CryptoLibrary.calculateHash("SHA-256", candidate)[0] & 0xf0) == 0)
				data = candidate;
		}
		String hex = CryptoLibrary.calculateHashString("SHA-256", data);
		assertEquals(64, hex.length());
		// Read as an unsigned number, the hex must give the same value as the digest itself.
		assertEquals(new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)), new BigInteger(hex, 16));
	}

	@Test(timeout = 10000)
	public void tspDatesParseCompareAndConvert() {
		TSPDate whole = new TSPDate("20261212130600GMT+00:00");
		TSPDate fraction = new TSPDate("20261212130600.123456GMT+00:00");
		assertEquals(2026, whole.getYear());
		assertEquals(0, whole.getMillis());
		assertEquals(123, fraction.getMillis());
		assertEquals(456, fraction.getMicros());
		// A single fraction digit counts as tenths, so .5 gives 500 millis.
		assertEquals(500, new TSPDate("20261212130600.5").getMillis());
		assertTrue(whole.compareTo(fraction) < 0);
		assertTrue(fraction.compareTo(whole) > 0);
		// Comparison uses full precision, so a time nine-tenths into the previous second sorts
		// before the whole second, and equal instants compare as 0.
		assertTrue(new TSPDate("20261212130559.9").compareTo(whole) < 0);
		assertEquals(0, whole.compareTo(new TSPDate("20261212130600")));
		TSPDate nextSecond = new TSPDate("20261212130601");
		assertEquals(1f, nextSecond.getSecondsFloat(), 0f);
		assertTrue(nextSecond.compareTo(fraction) > 0);
		// Fraction digits past the sixth are dropped, so micros stays 456.
		assertEquals(456, new TSPDate("20261212130600.1234567").getMicros());

		Calendar calendar = fraction.toCalendar();
		assertEquals(Calendar.DECEMBER, calendar.get(Calendar.MONTH));
		assertEquals(13, calendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(123, calendar.get(Calendar.MILLISECOND));
		// The expected value is the epoch milliseconds of the parsed instant, which shows the
		// Calendar keeps both the +00:00 zone and the .123 fraction.
		assertEquals(1797080760123L, calendar.getTimeInMillis());
	}
}
