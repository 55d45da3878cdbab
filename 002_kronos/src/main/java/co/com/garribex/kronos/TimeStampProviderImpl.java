/*
 * Builds time-stamp requests with BouncyCastle's TimeStampRequestGenerator, either from file
 * content or from an already computed hash, optionally wraps them in a CMS signature, posts them
 * to a TSA over HTTP and checks the responses. The setters and setKeystoreInfo fill the shared
 * state: the hash algorithm name, TSA address, proxy, credentials, signing key and certificate.
 * setKeystoreInfo must run before signTSQ or a signed sendStampRequest, because it registers the
 * BC provider and loads the key and certificate. verifyHashStamp checks a response in a fixed
 * order: certificate, status, imprint, token signature, original request, then CRL. Most check
 * results come back as TimeStampConstants int codes, while configuration and I/O failures are
 * thrown as TimeStampException.
 */
package co.com.garribex.kronos;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.kronos.asn1.HttpTimeStampConnector;
import co.com.garribex.kronos.asn1.TSQ;
import co.com.garribex.kronos.asn1.TSR;
import co.com.garribex.kronos.util.CryptoLibrary;
import co.com.garribex.kronos.util.FileOperator;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

/**
 * Esta clase realiza las operaciones relativas al api de Kronos. Encapsula
 * metodos de operaciones con timestamp y firmado de las operaciones.
 * 
 * @see TimeStampProvider
 * 
 */

class TimeStampProviderImpl implements TimeStampProvider {
	

	/**
	 * Name of the digest algorithm. It is used both to compute the imprint and to look up the OID
	 * placed in the request, and it stays null until setHashAlgorithm is called.
	 */
	private String hashAlgorithm;
	/**
	 * URL del tsa.
	 */
	private String tsaURL;
	
	/**
	 * A null proxy makes sendStampRequest connect directly, and port is only read when a proxy is
	 * set.
	 */
	private String proxy;
	private int port;

	//informacion del keystore
	private KeyStore keystore = null;
	/**
	 * Keystore state filled by setKeystoreInfo. Of these fields, only key and certificate are read
	 * elsewhere, by signTSQ.
	 */
	private String keystorePath = null;
	private byte[] keystoreByte = null;
	private String password = null;
	private String alias = null;
	private X509Certificate certificate = null;
	private PrivateKey key = null;
	
	//Credenciales para autenticación con el TSA
	private String userTsa;
	/**
	 * The TSA user and password are handed to the connector in both the proxy and the direct
	 * branch.
	 */
	private String passTsa;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public TSQ generateStampRequest(byte[] fileContent,
			Map<String, Object> clientInfo) throws TimeStampException {

		// Cargar informacion adicional del cliente
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// The OID is derived from the same configured name that computes the hash below, so the
		// declared algorithm matches the imprint.
		String digestAlgorithm = TimeStampConstants
				.getOIDAlgorithm(hashAlgorithm);
		byte[] hashedMessage = CryptoLibrary.calculateHash(hashAlgorithm,
				fileContent);
		// The nonce stays null unless clientInfo supplies one, and the generator then builds a
		// request without a nonce.
		BigInteger nonce = null;

		// With a null map the request carries only the algorithm and imprint: no policy, nonce,
		// certReq flag or extensions.
		if (clientInfo != null) {
			if (clientInfo.containsKey(TimeStampConstants.REQ_POLICY)) {
				try {
					// A value that is not a String fails the cast, and the broad catch reports it
					// as message T124.
					String reqPolicy = (String) clientInfo
							.get(TimeStampConstants.REQ_POLICY);
					generator.setReqPolicy(reqPolicy);
				} catch (Exception e) {
					throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T124","timestamp"));
				}
			}

			if (clientInfo.containsKey(TimeStampConstants.NONCE)) {
				try {
					// A value of the wrong type is reported as T127. A key that is present with a
					// null value leaves the nonce null.
					nonce = (BigInteger) clientInfo
							.get(TimeStampConstants.NONCE);
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T127","timestamp"));
				}
			}

			if (clientInfo.containsKey(TimeStampConstants.CERT_REQ)) {
				try {
					// Unboxing a null value throws NullPointerException, which the broad catch
					// turns into T131. A false value leaves certReq unset.
					if ((Boolean) clientInfo
							.get(TimeStampConstants.CERT_REQ)) {
						generator.setCertReq(true);
					}
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T131","timestamp"));
				}
			}

			if (clientInfo.containsKey(TimeStampConstants.EXTENSIONS)) {
				try {
					// The generic cast is unchecked, so an element of the wrong type fails inside
					// the loop with ClassCastException and becomes T125. Other exceptions, such as
					// the NullPointerException from a null list, are not translated here.
					LinkedList<TimeStampExtension> extensions = (LinkedList<TimeStampExtension>) clientInfo
							.get(TimeStampConstants.EXTENSIONS);
					for (TimeStampExtension extension : extensions) {
						generator.addExtension(extension.getExtensionOID(),
								extension.getIsACriticalExtension(),
								extension.getExtensionValue());
					}
				} catch (ClassCastException e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T125","timestamp"));
				}
			}
		}

		// Generar request
		TimeStampRequest request = generator.generate(digestAlgorithm,
				hashedMessage, nonce);

		// Se coloca el request en DER para retornarlo al cliente y puede
		// utilizarlo con sus propios utilitarios.
		try {
			// The DER bytes let the caller use the request with other tools. An encoding
			// IOException becomes T128.
			byte[] asnRequest = request.getEncoded();
			return new TSQ(asnRequest);

		} catch (IOException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T128","timestamp"));
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see #generateStampRequest(byte[], Map)
	 */
	@Override
	public TSQ generateStampRequest(String filePath,
			Map<String, Object> clientInfo) throws TimeStampException {
		// cargar archivo
		byte[] fileContent = new FileOperator().readFileToByteArray(filePath);
		// Reads the whole file into memory and then follows the byte[] path unchanged.
		return generateStampRequest(fileContent, clientInfo);
	}

	/**
	 * Metodo copia del metodo generateStampRequest pero sin calcular el hash
	 * 
	 * @param hashedMessage hash ya calculado del contenido
	 * @param clientInfo informacion adicional del cliente
	 * @return el request generado
	 * @throws TimeStampException
	 * 
	 * @see #generateStampRequest(byte[], Map)
	 */
	@Override
	public TSQ generateStampRequestHash(byte[] hashedMessage,
			Map<String, Object> clientInfo) throws TimeStampException {

		// Cargar informacion adicional del cliente
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Only the OID is taken from hashAlgorithm here, so the caller must have computed
		// hashedMessage with that same algorithm for the request to describe it correctly.
		String digestAlgorithm = TimeStampConstants
				.getOIDAlgorithm(hashAlgorithm);
		BigInteger nonce = null;

		// Client info is handled exactly as in generateStampRequest(byte[], Map), with the same
		// messages T124, T127, T131 and T125.
		if (clientInfo != null) {
			if (clientInfo.containsKey(TimeStampConstants.REQ_POLICY)) {
				try {
					String reqPolicy = (String) clientInfo
							.get(TimeStampConstants.REQ_POLICY);
					generator.setReqPolicy(reqPolicy);
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T124","timestamp"));
				}
			}

			if (clientInfo.containsKey(TimeStampConstants.NONCE)) {
				try {
					nonce = (BigInteger) clientInfo
							.get(TimeStampConstants.NONCE);
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T127","timestamp"));
				}
			}

			if (clientInfo.containsKey(TimeStampConstants.CERT_REQ)) {
				try {
					if ((Boolean) clientInfo
							.get(TimeStampConstants.CERT_REQ)) {
						generator.setCertReq(true);
					}
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T131","timestamp"));
				}
			}

			if (clientInfo.containsKey(TimeStampConstants.EXTENSIONS)) {
				try {
					LinkedList<TimeStampExtension> extensions = (LinkedList<TimeStampExtension>) clientInfo
							.get(TimeStampConstants.EXTENSIONS);
					for (TimeStampExtension extension : extensions) {
						generator.addExtension(extension.getExtensionOID(),
								extension.getIsACriticalExtension(),
								extension.getExtensionValue());
					}
				} catch (ClassCastException e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T125","timestamp"));
				}
			}
		}

		// Generar request
		TimeStampRequest request = generator.generate(digestAlgorithm,
				hashedMessage, nonce);

		// Se coloca el request en DER para retornarlo al cliente y puede
		// utilizarlo con sus propios utilitarios.
		try {
			// As in the byte[] variant, an encoding IOException becomes T128.
			byte[] asnRequest = request.getEncoded();
			return new TSQ(asnRequest);

		} catch (IOException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T128","timestamp"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TSR sendStampRequest(TSQ request, boolean signed)
			throws TimeStampException, MalformedURLException, IOException {

		// Iniciar conector con el tsa
		HttpTimeStampConnector connector;

		// The connector is rebuilt on every call from the current fields, so setter changes take
		// effect on the next send.
		if (proxy == null) {
			connector = new HttpTimeStampConnector(tsaURL, userTsa, passTsa);
		} else {
			connector = new HttpTimeStampConnector(tsaURL, proxy, port, userTsa, passTsa);
		}
		
		//firmar tsq, si se selecciona en el parametros
		byte[] encodedRequest;
		
		// A signed request is the CMS envelope from signTSQ, which needs the key and certificate
		// from setKeystoreInfo. An unsigned request is the plain DER.
		if (signed) { 
			encodedRequest = signTSQ(request);
		} else {
			encodedRequest = request.getDerEncoded();
		}

		// Connection failures surface as IOException from the connector; this method does not
		// catch them.
		byte[] respuesta = connector.sendTimestamp(encodedRequest);

		// A reply of 20 bytes or fewer is treated as a failed exchange (T102). Any longer reply is
		// parsed as a TSR, and its granted or rejected status is checked later by verifyHashStamp,
		// not here.
		if (respuesta.length > 20) {
			// respuesta correcta del servidor
			return new TSR(respuesta);
		} else {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T102","timestamp"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] signTSQ(TSQ request) throws TimeStampException {

		// Generar firma
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// Signs with SHA-1 using the key and certificate loaded by setKeystoreInfo.
		gen.addSigner(key, certificate, CMSSignedGenerator.DIGEST_SHA1);
		try {
			// Passing true encapsulates the request bytes inside the signed data. "BC" only
			// resolves once setKeystoreInfo has registered BouncyCastle, and otherwise
			// NoSuchProviderException becomes T101.
			CMSSignedData signedData = gen.generate(new CMSProcessableByteArray(
					request.getDerEncoded()), true, "BC");
			return signedData.getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T119","timestamp"));
		} catch (NoSuchProviderException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T101","timestamp"));
		} catch (CMSException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T120","timestamp"));
		} catch (TimeStampException e) {
			// A TimeStampException raised inside the block is rethrown as is instead of being
			// remapped.
			throw e;
		} catch (IOException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T138","timestamp"));
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TSR generateAndSendStampRequest(byte[] fileContent,
			Map<String, Object> clientInfo, boolean signed)
			throws TimeStampException, MalformedURLException, IOException {

		// Generar request
		TSQ request = generateStampRequest(fileContent, clientInfo);
		// Enviar y recibir respuesta
		return sendStampRequest(request, signed);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int verifyFileStamp(byte[] fileContent, TSR stamp,
			Map<String, Object> additionalInfo) throws TimeStampException {
		// The algorithm comes from the stamp and not from hashAlgorithm, so a stamp made with
		// another digest can still be checked.
		String hashOid = stamp.getHashAlgorithmOid();
		// A stamp without an algorithm OID cannot be hashed against, and is reported as T139.
		if (hashOid == null) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T139","timestamp"));
		}
		String hashAlg = TimeStampConstants.getAlgorithm(hashOid);
		byte[] fileHash = CryptoLibrary.calculateHash(hashAlg, fileContent);
		return verifyHashStamp(fileHash, stamp, additionalInfo);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int verifyFileStamp(String filePath, TSR stamp,
			Map<String, Object> additionalInfo) throws TimeStampException {

		// Same flow as the byte[] overload, but a missing OID is reported here with message T138.
		byte[] fileContent = new FileOperator().readFileToByteArray(filePath);
		// calcula el hash del archivo
		String hashOid = stamp.getHashAlgorithmOid();
		if (hashOid == null) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T138","timestamp"));
		}
		String hashAlg = TimeStampConstants.getAlgorithm(hashOid);
		byte[] fileHash = CryptoLibrary.calculateHash(hashAlg, fileContent);
		return verifyHashStamp(fileHash, stamp, additionalInfo);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see TimeStampConstants para adicionar mas informacion al metodo
	 */
	@Override
	public int verifyHashStamp(byte[] fileHash, TSR stamp,
			Map<String, Object> additionalInfo) throws TimeStampException {

		// Certificado y status
		X509Certificate cert = null;

		// Cargar certificado del tsa deacuerdo a parametros adicionales
		if (additionalInfo != null
				&& additionalInfo.containsKey(TimeStampConstants.CERTIFICATE)) {
			// A certificate file named by the caller takes precedence over any certificate
			// attached to the stamp.
			String certPath = (String) additionalInfo
					.get(TimeStampConstants.CERTIFICATE);
			try (FileInputStream in = new FileInputStream(certPath)) {
				CertificateFactory certFactory = CertificateFactory
						.getInstance("X509");
				// The file is parsed as one X.509 certificate. A parse error becomes T117 and a
				// read error, including a missing file, becomes T135.
				cert = (X509Certificate) certFactory.generateCertificate(in);
			} catch (CertificateException e) {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T117","timestamp"));
			} catch (IOException e) {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T135","timestamp"));
			}
		}
		// si no ha cargado el certificado, se carga el del token
		if (cert == null) {
			// Without a file and without an attached certificate there is nothing to validate the
			// token with, so T117 is thrown.
			if (stamp.isCertificateAttached()) {
				cert = stamp.getTSACertificate();
			} else {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T117","timestamp"));
			}
		}

		// pre-validar la respuesta (0: concedido, 1: concedido con modificaciones)
		int stampStatus = stamp.getStatus();
		// Only granted and granted-with-modifications responses go on to the checks below. Any
		// other status throws T109 rather than returning a code.
		if (stampStatus != TimeStampConstants.GRANTED
				&& stampStatus != TimeStampConstants.GRANTED_WITH_MODS) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T109","timestamp"));
		}

		// comparar los hash
		if (fileHash == null) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T140","timestamp"));
		}
		// The imprint recorded by the TSA is compared byte by byte with the caller's hash.
		byte[] stampHash = stamp.getHashedMsg();

		// Different lengths mean different digests. For example, a 20-byte SHA-1 imprint against a
		// 32-byte SHA-256 hash returns DIFFERENT_FILE_HASH before the loop runs.
		if (stampHash.length != fileHash.length) {
			return TimeStampConstants.DIFFERENT_FILE_HASH;
		}

		// Returns at the first differing byte, and reaches the token check only when all bytes
		// match.
		for (int i = 0; i < stampHash.length; i++) {
			if (stampHash[i] != fileHash[i]) {
				return TimeStampConstants.DIFFERENT_FILE_HASH;
			}
		}

		// validar el token, que funciona como firma del tsr
		try {
			// Token validation proves the TSA signed the response. Each failure is turned into a
			// status code rather than thrown.
			stamp.validateToken(cert);
		} catch (CertificateExpiredException e) {
			return TimeStampConstants.EXPIRED_KEY_SIGNATURE;
		} catch (CertificateNotYetValidException e) {
			return TimeStampConstants.CERTIFICATE_NOT_YET_VALID;
		} catch (TSPValidationException e) {
			String message = e.getMessage();
			// The failure is classified by substrings of the library's message. Any text that does
			// not match one of these patterns falls through to UNKNOWN_ERROR.
			if (message
					.contains("certificate hash does not match certID hash.")) {
				return TimeStampConstants.DIFFERENT_CERT_HASH;
			} else if (message
					.contains("certificate serial number does not match certID for signature.")) {
				return TimeStampConstants.DIFFERENT_CERT_ID;
			} else if (message
					.contains("certificate name does not match certID for signature. ")) {
				return TimeStampConstants.DIFFERENT_CERT_NAME;
			} else if (message
					.contains("signature not created by certificate.")) {
				return TimeStampConstants.FOREIGN_SIGNATURE;
			} else {
				return TimeStampConstants.UNKNOWN_ERROR;
			}
		} catch (NoSuchProviderException e) {
			return TimeStampConstants.UNKNOWN_ERROR;
		} catch (TimeStampException e) {
			// A TimeStampException is passed through unchanged, not turned into a code.
			throw e;
		} catch (TSPException e) {
			// error generico, se verifica el mensaje para clasificar
			String message = e.getMessage();
			// Generic TSP errors are sorted by message text into format, algorithm or CMS
			// problems, and otherwise become UNKNOWN_ERROR.
			if (message.contains("problem processing certificate")) {
				return TimeStampConstants.INVALID_CERT_FORMAT;
			} else if (message.contains("cannot find algorithm:")) {
				return TimeStampConstants.INVALID_ALGORITHM;
			} else if (message.contains("CMS exception")) {
				return TimeStampConstants.CMS_ERROR;
			} else {
				return TimeStampConstants.UNKNOWN_ERROR;
			}
		}

		// validar request, si lo tiene
		if (additionalInfo != null
				&& additionalInfo.containsKey(TimeStampConstants.TIME_STAMP_REQ)) {
			// The request checks run only when the caller supplies the original TSQ, and the value
			// must be a TSQ or the cast fails.
			TSQ tsq = (TSQ) additionalInfo
					.get(TimeStampConstants.TIME_STAMP_REQ);
			// The explicit nonce and certReq checks come first. validateRequest at the end of the
			// block compares the remaining fields, and its TSPException messages are mapped below.
			try {

				// validar que coincida el nonce
				BigInteger requestNonce = tsq.getNonce();
				BigInteger stampNonce = stamp.getNonce();

				// un nonce en la respuesta que no estaba en el request se
				// maneja separadamente.
				if (requestNonce == null && stampNonce != null) {
					return TimeStampConstants.INVALID_REQUEST_NONCE;
				}

				// validar si se envio certificado o no
				boolean requestCertReq = tsq.getCertReq();
				boolean stampHasCert = stamp.isCertificateAttached();
				// The certReq flag in the request must agree with whether the response carries a
				// certificate, in both directions.
				if (!requestCertReq && stampHasCert) {
					return TimeStampConstants.NO_CERTIFICATE_EXPECTED_BUT_FOUND;
				} else if (requestCertReq && !stampHasCert) {
					return TimeStampConstants.CERTIFICATE_EXPECTED_BUT_NOT_FOUND;
				}

				// verificar que todo coincida
				stamp.validateRequest(tsq);

			} catch (TSPException e) {

				// Mensaje del error
				String message = e.getMessage();

				// Both "unknown policy" and "TSA policy wrong" map to INVALID_REQUEST_POLICY. Any
				// unmatched message becomes UNKNOWN_ERROR.
				if (message.contains("response contains wrong nonce value.")) {
					return TimeStampConstants.INVALID_REQUEST_NONCE;
				} else if (message.contains("request contains unknown algorithm.")) {
					return TimeStampConstants.INVALID_REQUEST_ALGORITHM;
				} else if (message.contains("request contains unknown policy.")) {
					return TimeStampConstants.INVALID_REQUEST_POLICY;
				} else if (message.contains("request contains unknown extension.")) {
					return TimeStampConstants.INVALID_REQUEST_EXTENSIONS;
				} else if (message.contains("imprint digest the wrong length.")) {
					return TimeStampConstants.INVALID_REQUEST_DIGEST_LENGHT;
				} else if (message.contains("TSA policy wrong for request.")) {
					return TimeStampConstants.INVALID_REQUEST_POLICY;
				} else if (message.contains("no time stamp token found and one expected.")) {
					return TimeStampConstants.NO_TOKEN_FOUND_BUT_EXPECTED;
				} else {
					return TimeStampConstants.UNKNOWN_ERROR;
				}
			} catch (IOException e) {
				// An IOException while reading the request fields is reported as
				// REQUEST_MALFORMED.
				return TimeStampConstants.REQUEST_MALFORMED;
			}
		}

		// Verificacion de CRL
		if (additionalInfo != null
				&& additionalInfo.containsKey(TimeStampConstants.CRL)) {

			// The CRL check runs only when a CRL file path is given, and it tests the same
			// certificate that validated the token.
			String crlPath = (String) additionalInfo
					.get(TimeStampConstants.CRL);
			try (FileInputStream in = new FileInputStream(crlPath)) {
				CertificateFactory certFactory = CertificateFactory
						.getInstance("X509");
				X509CRL x509crl = (X509CRL) certFactory.generateCRL(in);

				// Si no esta revocado, retornamos el OK
				if (!x509crl.isRevoked(cert)) {
					// A certificate that is not revoked ends verification with OK.
					return TimeStampConstants.OK;
				}

				// Si ha sido revocado, se verifica la fecha de revocacion y la
				// del token de time stamp

				// fecha del TSR
				Date stampSignatureTime = stamp.getTime();

				// fecha de revocacion
				X509CRLEntry entry = x509crl.getRevokedCertificate(cert
						.getSerialNumber());
				// The revocation date of the entry matching the certificate's serial number is
				// compared with the time in the token.
				Date revocationDate = entry.getRevocationDate();

				// si la fecha de revocacion es anterior a la del firmado,
				// retornamos certificado revocado
				if (stampSignatureTime.after(revocationDate)) {
					return TimeStampConstants.CERTIFICATE_REVOKED;
				}

			} catch (IOException e) {
				// A missing or unreadable CRL file and a corrupt CRL both become T141. Certificate
				// factory errors become T142.
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T141","timestamp"));
			} catch (CertificateException e) {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T142","timestamp"));
			} catch (CRLException e) {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T141","timestamp"));
				// crl corrupto
			}
		}

		// Si llega aqui, todo fue correcto
		return TimeStampConstants.OK;
	}

	/**
	 * The name must be one that both TimeStampConstants.getOIDAlgorithm and
	 * CryptoLibrary.calculateHash accept.
	 */
	public void setHashAlgorithm(String hash) {
		hashAlgorithm = hash;
	}

	/**
	 * The TSA address used by every later sendStampRequest; it is not checked here.
	 */
	public void setURL(String URL) {
		tsaURL = URL;
	}

	/**
	 * Setting this to null switches sendStampRequest back to a direct connection.
	 */
	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	/**
	 * The port is read only together with a non-null proxy.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Passed unchanged to HttpTimeStampConstructor-style connector construction in
	 * sendStampRequest.
	 */
	public void setUserTsa(String userTsa) {
		this.userTsa = userTsa;
	}

	/**
	 * Passed to the connector together with userTsa.
	 */
	public void setPassTsa(String passTsa) {
		this.passTsa = passTsa;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setKeystoreInfo(Map<String, Object> keystoreInfo)
			throws TimeStampException {

		// The provider is registered on every call, even with a null map, and signTSQ depends on
		// "BC" being available.
		Security.addProvider(new BouncyCastleProvider());
		// A null map registers the provider only, and leaves any previously loaded key and
		// certificate in place.
		if (keystoreInfo == null) {
			return;
		}
		// Verificar que esten todos los datos
		String[] entries = { TimeStampConstants.KEYSTORE_PATH, TimeStampConstants.KEYSTORE_PASSWORD, TimeStampConstants.KEYSTORE_BYTE, TimeStampConstants.KEYSTORE };

		// All four keys must be present, though their values may be null. A missing key throws
		// T143 with the key name appended. The alias key is not required.
		for (int q = 0; q < entries.length; q++) {
			if (!keystoreInfo.containsKey(entries[q])) {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T143","timestamp")+entries[q]);
			}
		}
		try {

			// leer nodo de archivo y cargarlo en el objeto
			keystorePath = (String) keystoreInfo.get(TimeStampConstants.KEYSTORE_PATH);
			password = (String) keystoreInfo.get(TimeStampConstants.KEYSTORE_PASSWORD);
			// An absent alias gives null here, which triggers the automatic search below.
			alias = (String) keystoreInfo.get(TimeStampConstants.KEYSTORE_ALIAS);

			// cargar store
			keystore = KeyStore.getInstance("PKCS12");

			keystoreByte = (byte[]) keystoreInfo.get(TimeStampConstants.KEYSTORE_BYTE);

			// Sources are tried in order: inline PKCS12 bytes, then the file at keystorePath when
			// no KeyStore object is given, else the supplied KeyStore object. The password is
			// needed in every case, because getKey uses it.
			if (keystoreByte != null) {
				InputStream inStream = new ByteArrayInputStream(keystoreByte);
				keystore.load(inStream, password.toCharArray());
			} else {
				if (keystoreInfo.get(TimeStampConstants.KEYSTORE) == null) {
					try (FileInputStream inStream = new FileInputStream(keystorePath)) {
						keystore.load(inStream, password.toCharArray());
					}
				} else {
					// The supplied KeyStore replaces the PKCS12 instance and is used as is, so it
					// must already be loaded, because aliases and getKey reject an unloaded store.
					this.keystore = (KeyStore) keystoreInfo.get(TimeStampConstants.KEYSTORE);
				}
			}
			// si alias es null, buscar entrada con clave privada. Si hay varias
			// (mal keystore) se tomara la primera
			if (alias == null) {
				// Picks the first alias that holds a key entry, in the keystore's enumeration
				// order. A store with no key entry throws T144.
				for (String al : Collections.list(keystore.aliases())) {
					if (keystore.isKeyEntry(al)) {
						alias = al;
						break;
					}
				}
				if (alias == null) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T144","timestamp"));
				}
			}
			// The certificate is cast to X509Certificate, and the key is recovered with the same
			// password as the store.
			certificate = (X509Certificate) keystore.getCertificate(alias);
			key = (PrivateKey) keystore.getKey(alias, password.toCharArray());

		} catch (FileNotFoundException e1) {
			// FileNotFoundException must be caught before its superclass IOException. Both are
			// reported as T145.
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T145","timestamp"));
		} catch (NoSuchAlgorithmException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T147","timestamp"));
		} catch (IOException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T145","timestamp"));
		} catch (UnrecoverableKeyException e) {
			// A wrong key password or an unreadable key becomes T146.
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T146","timestamp"));
		} catch (KeyStoreException e) {
			// KeyStore errors keep the library's own message instead of a resource text.
			throw new TimeStampException(e.getMessage());
		} catch (CertificateException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T117","timestamp"));
		}
	}

}
