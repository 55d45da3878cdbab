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
	

	private String hashAlgorithm;
	/**
	 * URL del tsa.
	 */
	private String tsaURL;
	
	private String proxy;
	private int port;

	//informacion del keystore
	private KeyStore keystore = null;
	private String keystorePath = null;
	private byte[] keystoreByte = null;
	private String password = null;
	private String alias = null;
	private X509Certificate certificate = null;
	private PrivateKey key = null;
	
	//Credenciales para autenticación con el TSA
	private String userTsa;
	private String passTsa;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public TSQ generateStampRequest(byte[] fileContent,
			Map<String, Object> clientInfo) throws TimeStampException {

		// Cargar informacion adicional del cliente
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		String digestAlgorithm = TimeStampConstants
				.getOIDAlgorithm(hashAlgorithm);
		byte[] hashedMessage = CryptoLibrary.calculateHash(hashAlgorithm,
				fileContent);
		BigInteger nonce = null;

		if (clientInfo != null) {
			if (clientInfo.containsKey("reqPolicy")) {
				try {
					String rec = (String) clientInfo
							.get("reqPolicy");
					generator.setReqPolicy(rec);
				} catch (Exception e) {
					throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T124","timestamp"));
				}
			}

			if (clientInfo.containsKey("nonce")) {
				try {
					nonce = (BigInteger) clientInfo
							.get("nonce");
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T127","timestamp"));
				}
			}

			if (clientInfo.containsKey("certReq")) {
				try {
					if ((Boolean) clientInfo
							.get("certReq")) {
						generator.setCertReq(true);
					}
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T131","timestamp"));
				}
			}

			if (clientInfo.containsKey("extensions")) {
				try {
					LinkedList<TimeStampExtension> extensions = (LinkedList<TimeStampExtension>) clientInfo
							.get("extensions");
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
		String digestAlgorithm = TimeStampConstants
				.getOIDAlgorithm(hashAlgorithm);
		BigInteger nonce = null;

		if (clientInfo != null) {
			if (clientInfo.containsKey("reqPolicy")) {
				try {
					String rec = (String) clientInfo
							.get("reqPolicy");
					generator.setReqPolicy(rec);
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T124","timestamp"));
				}
			}

			if (clientInfo.containsKey("nonce")) {
				try {
					nonce = (BigInteger) clientInfo
							.get("nonce");
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T127","timestamp"));
				}
			}

			if (clientInfo.containsKey("certReq")) {
				try {
					if ((Boolean) clientInfo
							.get("certReq")) {
						generator.setCertReq(true);
					}
				} catch (Exception e) {
					throw new TimeStampException(
							GetMessageFromResource.consultarMensajeRespuesta("T131","timestamp"));
				}
			}

			if (clientInfo.containsKey("extensions")) {
				try {
					LinkedList<TimeStampExtension> extensions = (LinkedList<TimeStampExtension>) clientInfo
							.get("extensions");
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
		HttpTimeStampConnector h;

		if (proxy == null) {
			h = new HttpTimeStampConnector(tsaURL, userTsa, passTsa);
		} else {
			h = new HttpTimeStampConnector(tsaURL, proxy, port, userTsa, passTsa);
		}
		
		//firmar tsq, si se selecciona en el parametros
		byte[] encodedRequest;
		
		if (signed) { 
			encodedRequest = signTSQ(request);
		} else {
			encodedRequest = request.getDerEncoded();
		}

		byte[] respuesta = h.sendTimestamp(encodedRequest);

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
		gen.addSigner(key, certificate, CMSSignedGenerator.DIGEST_SHA1);
		try {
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
		String hashOid = stamp.getHashAlgorithmOid();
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
				&& additionalInfo.containsKey("certificate")) {
			String certPath = (String) additionalInfo
					.get("certificate");
			try (FileInputStream in = new FileInputStream(certPath)) {
				CertificateFactory certFactory = CertificateFactory
						.getInstance("X509");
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
			if (stamp.isCertificateAttached()) {
				cert = stamp.getTSACertificate();
			} else {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T117","timestamp"));
			}
		}

		// pre-validar la respuesta (0: concedido, 1: concedido con modificaciones)
		int stampStatus = stamp.getStatus();
		if (stampStatus != 0
				&& stampStatus != 1) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T109","timestamp"));
		}

		// comparar los hash
		if (fileHash == null) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T140","timestamp"));
		}
		byte[] stampHash = stamp.getHashedMsg();

		if (stampHash.length != fileHash.length) {
			return 1;
		}

		for (int i = 0; i < stampHash.length; i++) {
			if (stampHash[i] != fileHash[i]) {
				return 1;
			}
		}

		// validar el token, que funciona como firma del tsr
		try {
			stamp.validateToken(cert);
		} catch (java.security.cert.CertificateExpiredException e) {
			return 10;
		} catch (java.security.cert.CertificateNotYetValidException e) {
			return 11;
		} catch (org.bouncycastle.tsp.TSPValidationException e) {
			String message = e.getMessage();
			if (message
					.contains("certificate hash does not match certID hash.")) {
				return 2;
			} else if (message
					.contains("certificate serial number does not match certID for signature.")) {
				return 3;
			} else if (message
					.contains("certificate name does not match certID for signature. ")) {
				return 4;
			} else if (message
					.contains("signature not created by certificate.")) {
				return 5;
			} else {
				return 7;
			}
		} catch (java.security.NoSuchProviderException e) {
			return 7;
		} catch (TimeStampException e) {
			throw e;
		} catch (org.bouncycastle.tsp.TSPException e) {
			// error generico, se verifica el mensaje para clasificar
			String message = e.getMessage();
			if (message.contains("problem processing certificate")) {
				return 6;
			} else if (message.contains("cannot find algorithm:")) {
				return 8;
			} else if (message.contains("CMS exception")) {
				return 9;
			} else {
				return 7;
			}
		}

		// validar request, si lo tiene
		if (additionalInfo != null
				&& additionalInfo.containsKey(TimeStampConstants.TIME_STAMP_REQ)) {
			TSQ tsq = (TSQ) additionalInfo
					.get(TimeStampConstants.TIME_STAMP_REQ);
			try {

				// validar que coincida el nonce
				BigInteger requestNonce = tsq.getNonce();
				BigInteger stampNonce = stamp.getNonce();

				// un nonce en la respuesta que no estaba en el request se
				// maneja separadamente.
				if (requestNonce == null && stampNonce != null) {
					return 16;
				}

				// validar si se envio certificado o no
				boolean requestCertReq = tsq.getCertReq();
				boolean stampHasCert = stamp.isCertificateAttached();
				if (!requestCertReq && stampHasCert) {
					return 19;
				} else if (requestCertReq && !stampHasCert) {
					return 20;
				}

				// verificar que todo coincida
				stamp.validateRequest(tsq);

			} catch (org.bouncycastle.tsp.TSPException e) {

				// Mensaje del error
				String message = e.getMessage();

				if (message.contains("response contains wrong nonce value.")) {
					return 16;
				} else if (message.contains("request contains unknown algorithm.")) {
					return 12;
				} else if (message.contains("request contains unknown policy.")) {
					return 13;
				} else if (message.contains("request contains unknown extension.")) {
					return 14;
				} else if (message.contains("imprint digest the wrong length.")) {
					return 15;
				} else if (message.contains("TSA policy wrong for request.")) {
					return 13;
				} else if (message.contains("no time stamp token found and one expected.")) {
					return 18;
				} else {
					return 7;
				}
			} catch (IOException e) {
				return 17;
			}
		}

		// Verificacion de CRL
		if (additionalInfo != null
				&& additionalInfo.containsKey(TimeStampConstants.CRL)) {

			String crlPath = (String) additionalInfo
					.get(TimeStampConstants.CRL);
			try (FileInputStream in = new FileInputStream(crlPath)) {
				CertificateFactory certFactory = CertificateFactory
						.getInstance("X509");
				X509CRL x509crl = (X509CRL) certFactory.generateCRL(in);

				// Si no esta revocado, retornamos el OK
				if (!x509crl.isRevoked(cert)) {
					return 0;
				}

				// Si ha sido revocado, se verifica la fecha de revocacion y la
				// del token de time stamp

				// fecha del TSR
				Date stampSignatureTime = stamp.getTime();

				// fecha de revocacion
				X509CRLEntry entry = x509crl.getRevokedCertificate(cert
						.getSerialNumber());
				Date revocationDate = entry.getRevocationDate();

				// si la fecha de revocacion es anterior a la del firmado,
				// retornamos certificado revocado
				if (stampSignatureTime.after(revocationDate)) {
					return 21;
				}

			} catch (IOException e) {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T141","timestamp"));
			} catch (java.security.cert.CertificateException e) {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T142","timestamp"));
			} catch (java.security.cert.CRLException e) {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T141","timestamp"));
				// crl corrupto
			}
		}

		// Si llega aqui, todo fue correcto
		return 0;
	}

	public void setHashAlgorithm(String hash) {
		hashAlgorithm = hash;
	}

	public void setURL(String URL) {
		tsaURL = URL;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUserTsa(String userTsa) {
		this.userTsa = userTsa;
	}

	public void setPassTsa(String passTsa) {
		this.passTsa = passTsa;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setKeystoreInfo(Map<String, Object> keystoreInfo)
			throws TimeStampException {

		Security.addProvider(new BouncyCastleProvider());
		if (keystoreInfo == null) {
			return;
		}
		// Verificar que esten todos los datos
		String[] entries = { "path", "password", "bytes", "keyStore" };

		for (int q = 0; q < entries.length; q++) {
			if (!keystoreInfo.containsKey(entries[q])) {
				throw new TimeStampException(
						GetMessageFromResource.consultarMensajeRespuesta("T143","timestamp")+entries[q]);
			}
		}
		try {

			// leer nodo de archivo y cargarlo en el objeto
			keystorePath = (String) keystoreInfo.get("path");
			password = (String) keystoreInfo.get("password");
			alias = (String) keystoreInfo.get("alias");

			// cargar store
			keystore = KeyStore.getInstance("PKCS12");

			keystoreByte = (byte[]) keystoreInfo.get("bytes");

			if (keystoreByte != null) {
				InputStream inStream = new ByteArrayInputStream(keystoreByte);
				keystore.load(inStream, password.toCharArray());
			} else {
				if (keystoreInfo.get("keyStore") == null) {
					try (FileInputStream inStream = new FileInputStream(keystorePath)) {
						keystore.load(inStream, password.toCharArray());
					}
				} else {
					this.keystore = (KeyStore) keystoreInfo.get("keyStore");
				}
			}
			// si alias es null, buscar entrada con clave privada. Si hay varias
			// (mal keystore) se tomara la primera
			if (alias == null) {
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
			certificate = (X509Certificate) keystore.getCertificate(alias);
			key = (PrivateKey) keystore.getKey(alias, password.toCharArray());

		} catch (FileNotFoundException e1) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T145","timestamp"));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T147","timestamp"));
		} catch (IOException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T145","timestamp"));
		} catch (java.security.UnrecoverableKeyException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T146","timestamp"));
		} catch (java.security.KeyStoreException e) {
			throw new TimeStampException(e.getMessage());
		} catch (java.security.cert.CertificateException e) {
			throw new TimeStampException(
					GetMessageFromResource.consultarMensajeRespuesta("T117","timestamp"));
		}
	}

}
