/*
 * Stand-in for a Time Stamping Authority (RFC 3161 over HTTP) and for the CertiToken signing
 * service, so that the Kronos parts can stamp on this machine. It listens on 127.0.0.1 only.
 * The TSA's work is handed to Bouncy Castle's TimeStampResponseGenerator and
 * TimeStampTokenGenerator; the signing service's to its CMSSignedDataGenerator.
 */
package co.com.garribex.tsa;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * {@code java -jar stubs/tsa/target/tsa-stub.jar [port]} (8318 by default) serves
 * {@code POST /tsa}, {@code POST /auth/tsa} (HTTP Basic) and {@code POST /sign} (CertiToken).
 */
public class TsaStub {

	/** HTTP Basic credentials of /auth/tsa, and those of the signing service. */
	public static final String USER = "kronos";
	public static final String PASSWORD = "kronos-pass";
	/** The one policy of this TSA, used when a request names none. */
	public static final String POLICY = "1.2.3.4.1";

	private final Gson gson = new Gson();
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private final X509Certificate clientCert;
	private final PrivateKey clientKey;
	private final TimeStampTokenGenerator tokenGenerator;

	public TsaStub() throws Exception {
		KeyStore tsa = load("tsa.p12", "tsapass");
		KeyStore client = load("client.p12", "clientpass");
		X509Certificate tsaCert = (X509Certificate) tsa.getCertificate("tsa");
		clientCert = (X509Certificate) client.getCertificate("client");
		clientKey = (PrivateKey) client.getKey("client", "clientpass".toCharArray());

		tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
						(PrivateKey) tsa.getKey("tsa", "tsapass".toCharArray()), tsaCert),
				new JcaDigestCalculatorProviderBuilder().build()
						.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier(POLICY));
		tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
		tokenGenerator.setAccuracySeconds(1);
		tokenGenerator.setAccuracyMillis(500);
		tokenGenerator.setAccuracyMicros(250);
	}

	private static KeyStore load(String name, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = TsaStub.class.getResourceAsStream("/" + name)) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8318;
		TsaStub stub = new TsaStub();
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/tsa", handler(stub::stamp));
		server.createContext("/auth/tsa", handler(exchange -> {
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					(USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
			// A failed check answers 401 with plain text and no WWW-Authenticate header, which
			// HTTP requires on every 401 and which a real Basic-protected server sends, so a
			// client here cannot learn from the answer that Basic credentials are wanted.
			if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
				stub.stamp(exchange);
			else
				send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
		}));
		server.createContext("/sign", handler(stub::sign));
		server.start();
		System.out.println("TSA stand-in listening on http://127.0.0.1:" + port);
	}

	interface Action {
		void run(HttpExchange exchange) throws Exception;
	}

	/** Answers 400 with the error's text when an action fails. */
	private static HttpHandler handler(Action action) {
		return exchange -> {
			try {
				action.run(exchange);
			} catch (Exception e) {
				// A body that cannot be parsed comes back as HTTP 400 with the exception's text as
				// plain text, whereas an RFC 3161 TSA answers a malformed request with a
				// TimeStampResp whose status is rejection, sent as application/timestamp-reply; an
				// unaccepted algorithm or policy still gets such a rejection here, because the
				// Bouncy Castle response generator builds it rather than throwing.
				send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		};
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** RFC 3161: a DER TimeStampReq, or a CMS SignedData holding one signed by the client. */
	private void stamp(HttpExchange exchange) throws Exception {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (ASN1Sequence.getInstance(body).getObjectAt(0) instanceof ASN1ObjectIdentifier) {
			CMSSignedData signed = new CMSSignedData(body);
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			if (!signer.getSID().match(new JcaX509CertificateHolder(clientCert))
					|| !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(clientCert))) {
				send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
				return;
			}
			body = (byte[]) signed.getSignedContent().getContent();
		}
		// A response generator keeps the failure info of its last answer: one per request.
		TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(tokenGenerator,
				new HashSet<>(Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256,
						TSPAlgorithms.SHA384, TSPAlgorithms.SHA512)),
				Collections.singleton(POLICY));
		byte[] reply = responseGenerator.generate(new TimeStampRequest(body),
				BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
		send(exchange, 200, "application/timestamp-reply", reply);
	}

	/** CertiToken: signs the Base64 "hash" with the client certificate named by serial and issuer. */
	private void sign(HttpExchange exchange) throws Exception {
		JsonObject request = JsonParser.parseString(new String(
				exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		Map<String, Object> answer = new LinkedHashMap<>();
		if (!USER.equals(text(request, "user")) || !PASSWORD.equals(text(request, "password"))) {
			answer.put("code", 401);
			answer.put("title", "Usuario o contrasena no validos");
		} else if (!isClientCertificate(text(request, "serialCertificate"), text(request, "issuer"))) {
			answer.put("code", 404);
			answer.put("title", "Certificado no encontrado");
		} else {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
					.build("SHA256withRSA", clientKey, clientCert));
			CMSSignedData signed = generator.generate(new CMSProcessableByteArray(
					Base64.getDecoder().decode(text(request, "hash"))), true);
			answer.put("code", 200);
			answer.put("title", "Firmado");
			answer.put("data", Base64.getEncoder().encodeToString(signed.getEncoded()));
		}
		send(exchange, (Integer) answer.get("code"), "application/json",
				gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static String text(JsonObject object, String name) {
		return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
	}

	private boolean isClientCertificate(String serialHex, String issuer) {
		try {
			return clientCert.getSerialNumber().equals(new BigInteger(serialHex, 16))
					&& clientCert.getIssuerX500Principal().equals(new X500Principal(issuer));
		} catch (RuntimeException e) {
			return false;
		}
	}
}
