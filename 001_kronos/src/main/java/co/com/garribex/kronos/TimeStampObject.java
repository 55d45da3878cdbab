/*
 * Builds an RFC 3161 time-stamp request from a TSAProperties, sends it to the TSA over HTTP and
 * checks the reply. stampObject hashes the payload if needed and encodes a request with a
 * time-based nonce. It then hands the bytes to getTSAResponse, which adds Basic credentials or
 * wraps the request according to the authentication type before posting it. Certificate
 * authentication signs the request locally as CMS in signTSQ, while CertiToken authentication
 * sends it as JSON to a remote signing service through signRequest and sendRequest. The returned
 * bytes are parsed, matched against the request and checked for a failure status before being
 * wrapped in a ResponseTimeStamp.
 */
package co.com.garribex.kronos;

import co.com.garribex.kronos.authentications.TSACertAuthentication;
import co.com.garribex.kronos.authentications.TSACertiTokenAuthentication;
import co.com.garribex.kronos.authentications.TSAUserPassAuthentication;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.kronos.response.TSR;
import co.com.garribex.kronos.utils.Base64;
import co.com.garribex.kronos.utils.TimeStampConstants;

import com.google.gson.Gson;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * 
 * Realiza la solicitud de estampado de tiempo a la TSA.
 * 
 */
public class TimeStampObject {
	/**
	 * Propiedades de la TSA.
	 */
	private TSAProperties properties;
	
	/**
	 * JSON mapper created by signRequest and reused by sendRequest when it turns an HTTP error
	 * into a Response body.
	 */
	private Gson gson;

	/** Constructor, instancia el objeto con las propiedades dadas por <code>properties</code>
	 * @param properties Propiedades de la TSA
	 * @throws KronosException Si las propiedades proporcionadas en <code>properties</code>
	 * no son correctas.
	 */
	public TimeStampObject(TSAProperties properties)
			throws KronosException {

		// Validation runs before the properties are stored, so a failed check throws out of the
		// constructor and no instance exists with missing authentication, bytes or URL.
		properties.validate();

		this.properties = properties;

	}

	/**
	 * Estampa el objeto dado en el constructor.
	 * 
	 * @return Respuesta del servidor
	 * @throws KronosException
	 */
	public ResponseTimeStamp stampObject() throws KronosException {
		ResponseTimeStamp responseTS = new ResponseTimeStamp();
		TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
		// response will include certificates.
		tsqGenerator.setCertReq(true);

		// A policy OID is put in the request only when one is set; otherwise the request carries
		// no policy field.
		if (properties.getPolicyOID() != null && !properties.getPolicyOID().isEmpty())
			tsqGenerator.setReqPolicy(properties.getPolicyOID());

		// The nonce is the current time in milliseconds; the TSA echoes it, and the
		// validate(request) call below compares it with the response.
		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());

		// Raw bytes are digested with the configured algorithm and written back into the shared
		// properties with isHash set, so a later call on the same object reuses that digest
		// instead of hashing it again.
		if (!properties.isHash()) {
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance(properties.getTSAAlgorithm());
			} catch (NoSuchAlgorithmException e) {
				throw new KronosException(KronosException.getMessage("T112"));
			}
			byte[] bytesHashed = digest.digest(properties.getBytesToStamp());
			properties.setBytesToStamp(bytesHashed, true);
		}

		// The message imprint carries the OID that TimeStampConstants maps from the algorithm
		// name, so the name used for hashing and the OID sent must refer to the same algorithm.
		TimeStampRequest request = tsqGenerator.generate(TimeStampConstants
				.getOIDAlgorithm(properties.getTSAAlgorithm()), properties
				.getBytesToStamp(), nonce);

		byte[] requestBytes = null;
		try {
			requestBytes = request.getEncoded();
		} catch (IOException e) {
			throw new KronosException(KronosException.getMessage("T113") + " "
					+ e.getMessage());
		}

		// All network work, and any signing of the request, happens in getTSAResponse.
		byte[] respBytes = this.getTSAResponse(requestBytes);
		TimeStampResponse TSRresponse = null;

		//Construimos la TSR para verificar la respuesta
		try {
			// Both parse failures map to T114, so a reply that cannot be read as a time-stamp
			// response is reported the same way whatever the cause.
			TSRresponse = new TimeStampResponse(respBytes);
		} catch (TSPException e1) {
			throw new KronosException(KronosException.getMessage("T114"));
		} catch (IOException e1) {
			throw new KronosException(KronosException.getMessage("T114"));
		}

		// Valida que la respuesta corresponda a la solicitud.
		try {
			// Checks that the reply answers this request, such as its message imprint and nonce,
			// and throws TSPException otherwise.
			TSRresponse.validate(request);
		} catch (TSPException e) {
			throw new KronosException(KronosException.getMessage("T115") + " "
					+ e.getMessage());
		}

		// Verifica si la respuesta fue aceptada.
		PKIFailureInfo failure = TSRresponse.getFailInfo();
		// A missing failure info counts as 0, meaning no failure. Any other value aborts with a
		// message looked up by the key T110 followed by the number, so a value of 128 looks up
		// T110128.
		int value = (failure == null) ? 0 : failure.intValue();
		//Error
		if (value != 0 && value != PKIFailureInfo.notAuthorized) {
			throw new KronosException(KronosException.getMessage("T110"
						+ value));
		}
		// Only the notAuthorized case also appends the failure text from getString.
		if (value == PKIFailureInfo.notAuthorized) {
			throw new KronosException(KronosException.getMessage("T110"
					+ value)
					+ " " + failure.getString());
		}
		// Reaching here means the reply parsed, matched the request and reported no failure.
		responseTS.setResponseTSR(new TSR(TSRresponse));
		responseTS.setExito(true);
		return responseTS;
	}

	/**
	 * Hace la solicitud HTTP real de estampado de tiempo
	 * 
	 * @param requestBytes
	 *            Solicitud ya procesada y lista para enviarse a la TSA
	 * @return Bytes de un archivo de tipo <code>TimeStampResponse</code>
	 * @throws KronosException
	 */
	protected byte[] getTSAResponse(byte[] requestBytes)
			throws KronosException {
		URLConnection tsaConnection;
		URL url = null;

		try {
			// A URL the JDK cannot parse becomes T106 with that URL appended.
			url = new URL(properties.getURL());
		} catch (MalformedURLException e) {
			throw new KronosException(KronosException.getMessage("T106") + " " + this.properties.getURL());
		}

		try {
			tsaConnection = url.openConnection();
		} catch (IOException ioe) {
			throw new KronosException(KronosException.getMessage("T105") + " " + this.properties.getURL());
		}

		tsaConnection.setDoInput(true);
		// Output must be enabled before getOutputStream is called; for HTTP this makes the request
		// a POST.
		tsaConnection.setDoOutput(true);
		tsaConnection.setUseCaches(false);
		// The five second limit covers only establishing the connection.
		tsaConnection.setConnectTimeout(5000);
		tsaConnection.setRequestProperty("Content-Type",
				"application/timestamp-query");
		tsaConnection.setRequestProperty("Content-Transfer-Encoding", "binary");


		/** Si es de tipo usuario/password
		 * pongo la autenticación en el request
		 */
		if (properties.getAuthentication() instanceof TSAUserPassAuthentication) {
			// The header value is the Base64 of username:password; for example, user a and
			// password b send the Base64 of a:b.
			TSAUserPassAuthentication autenticacion = (TSAUserPassAuthentication) properties
					.getAuthentication();

			String userPassword = autenticacion.getUsername() + ":"
					+ autenticacion.getPassword();
			tsaConnection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeBytes(userPassword.getBytes()));
		}

		InputStream inp;
		try {
			//obtiene el OutputStream para escribir los bytes
			OutputStream out = tsaConnection.getOutputStream();

			// Certificate authentication replaces the plain request with a CMS signed structure
			// that encapsulates it, so the TSA receives signed data rather than the bare request.
			if (properties.getAuthentication() instanceof TSACertAuthentication) {
				TSACertAuthentication autenticacion = (TSACertAuthentication) properties
						.getAuthentication();

				out.write(signTSQ(requestBytes, autenticacion));
			}else if(properties.getAuthentication() instanceof TSACertiTokenAuthentication) {
				// CertiToken authentication has the request signed by a remote service and posts
				// the bytes that service returns.
				TSACertiTokenAuthentication tsaCertiTokenAuthentication = (TSACertiTokenAuthentication) properties
						.getAuthentication();
				
				byte[] signTsq = signRequest(tsaCertiTokenAuthentication, requestBytes);
				out.write(signTsq);
				
			}else{				
				// Any other authentication type sends the DER request unchanged.
				out.write(requestBytes);
			}
			// Closing the stream completes the body; a failure while opening, writing or closing
			// it maps to T108.
			out.close(); // Se envian los bytes de la petición
		} catch (IOException ioe) {
			throw new KronosException(KronosException.getMessage("T108") + " " + this.properties.getURL());
		}

		// Lee la respuesta de la TSA
		try {
			// For HTTP, getInputStream throws on connection errors and on error statuses, which
			// surface here as T109.
			inp = tsaConnection.getInputStream();
		} catch (IOException e) {
			throw new KronosException(KronosException.getMessage("T109") + " " + e.getMessage());
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		try {
			// read returns -1 at end of stream, so the loop copies the whole reply in chunks of up
			// to 1024 bytes.
			while ((bytesRead = inp.read(buffer, 0, buffer.length)) >= 0) {
				baos.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			throw new KronosException(KronosException.getMessage("T109") + " " + e.getMessage());
		}

		byte[] respBytes = baos.toByteArray();

		// Close failures are ignored because the reply bytes are already in memory.
		try {
			baos.close();
			inp.close();
		} catch (IOException e) {
		}

		String encoding = tsaConnection.getContentEncoding();

		// A reply marked with a Content-Encoding of base64 arrives as text and is decoded here, so
		// stampObject parses binary bytes.
		if (encoding != null && encoding.equalsIgnoreCase("base64")) {
			respBytes = Base64.decode(new String(respBytes));
		}

		return respBytes;
	}

	/**
	 * Firma la solicitud con el certificado y la llave de la autenticacion.
	 * 
	 * @throws KronosException
	 */
	public byte[] signTSQ(byte[] request, TSACertAuthentication cert)
			throws KronosException {

		// Security.addProvider does nothing when a provider of that name is already installed, so
		// repeated calls leave one BC provider, which the generate call below names.
		Security.addProvider(new BouncyCastleProvider());
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The signer uses the key and certificate from the authentication with a SHA-1 digest,
		// whatever algorithm was used for the message imprint.
		gen.addSigner(cert.getKey(), cert.getCertificate(),
				CMSSignedGenerator.DIGEST_SHA1);

		CMSSignedData signedData = null;
		try {
			// Passing true encapsulates the request inside the SignedData so it travels within the
			// signed structure.
			signedData = gen.generate(new CMSProcessableByteArray(request),
					true, "BC");
		} catch (NoSuchAlgorithmException e) {
			throw new KronosException(KronosException.getMessage("T119") + " " + e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new KronosException(KronosException.getMessage("T119") + " " + e.getMessage());
		} catch (CMSException e) {
			throw new KronosException(KronosException.getMessage("T119") + " " + e.getMessage());
		}

		try {
			return signedData.getEncoded();
		} catch (IOException e) {
			throw new KronosException(KronosException.getMessage("T119") + " " + e.getMessage());
		}
	}
		
	/**
	 * Wraps the DER request in a JSON message for the remote signing service and returns the
	 * signed bytes decoded from the data field of its reply.
	 */
	public byte[] signRequest(TSACertiTokenAuthentication tsaCertiTokenAuthentication, byte[] bytesRequestToSign)
			throws KronosException {				
		RequestMessage requestMessage = new RequestMessage();
		requestMessage.user = tsaCertiTokenAuthentication.user;
		requestMessage.password =tsaCertiTokenAuthentication.password;
		requestMessage.serialCertificate = tsaCertiTokenAuthentication.serialCertificate;
		requestMessage.issuer = tsaCertiTokenAuthentication.issuer;
		// The hash field carries the Base64 of the whole encoded request, not a digest, alongside
		// a typeHash metadata entry with value request.
		requestMessage.hash = Base64.encodeBytes(bytesRequestToSign);
		
		List<Metadata> lstMetadata = new ArrayList<Metadata>();
		
		Metadata metadata = new Metadata();
		metadata.key = "typeHash";
		metadata.value = "request"; 
		
		lstMetadata.add(metadata);
		
		requestMessage.metadata = lstMetadata;
		
		// gson is assigned here before sendRequest runs, because sendRequest uses it to serialise
		// its error replies.
		gson = new Gson();
		
		String postData = gson.toJson(requestMessage);
		
		String responseFromServer = sendRequest(postData, tsaCertiTokenAuthentication.url); 
		Response responseMessage = gson.fromJson(responseFromServer, Response.class);
		// A code of 300 or more, whether sent by the service in its JSON or built by sendRequest
		// from the HTTP status, aborts with T119 plus the code and data.
		if (responseMessage.getCode() >= 300)
			throw new KronosException(KronosException.getMessage("T119") + " " + responseMessage.getCode()
					+ " " + responseMessage.getData());
		return Base64.decode(responseMessage.data); 
	}
	
	/**
	 * Posts the JSON body with the Jersey client and returns the response text.
	 */
	public String sendRequest(String postData,String url ) {
		
		Client client = Client.create();

		WebResource webResource = client.resource(url);
		
		ClientResponse response = webResource.type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, postData);
			
		// Manejo de errores por parte del servidor
		if (response.getStatus() >= 300) {
			// An HTTP status of 300 or more becomes Response JSON with the status as code and the
			// reason phrase as data, so a 401 yields code 401 and data Unauthorized, and
			// signRequest handles HTTP and service errors the same way.
			Response errorResponse = new Response();
			errorResponse.setCode(response.getStatus());
			errorResponse.setData(response.getStatusInfo().getReasonPhrase());
			return gson.toJson(errorResponse);
		}

		String entity = response.getEntity(String.class);
		
		return entity;
	}
	/**
	 * Estructura de datos para el sistema de certitoken
	 */
	class RequestMessage {
		/**
		 * Gson serialises these private fields by name, so renaming one changes the JSON key the
		 * signing service receives.
		 */
		private String user;
		private String password;
		private String serialCertificate;
		private String issuer;
		private String hash;
		private List<Metadata> metadata;

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getSerialCertificate() {
			return serialCertificate;
		}

		public void setSerialCertificate(String serialCertificate) {
			this.serialCertificate = serialCertificate;
		}

		public String getIssuer() {
			return issuer;
		}

		public void setIssuer(String issuer) {
			this.issuer = issuer;
		}

		public String getHash() {
			return hash;
		}

		public void setHash(String hash) {
			this.hash = hash;
		}

		public List<Metadata> getMetadata() {
			return metadata;
		}

		public void setMetadata(List<Metadata> metadata) {
			this.metadata = metadata;
		}
	}
	
	class Metadata {
		/**
		 * Key and value pair sent in the metadata list of RequestMessage.
		 */
		private String key;
		private String value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
	
	class Response {
		/**
		 * Gson fills these fields from the service reply; code is compared with 300, and data
		 * holds either the Base64 signed bytes or an error text.
		 */
		private int code;
		private String title;
		private String data;
		public int getCode() {
			return code;
		}
		public void setCode(int code) {
			this.code = code;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getData() {
			return data;
		}
		public void setData(String data) {
			this.data = data;
		}
	}
		
}
