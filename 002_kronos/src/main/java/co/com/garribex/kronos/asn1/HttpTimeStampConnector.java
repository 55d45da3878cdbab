package co.com.garribex.kronos.asn1;

import co.com.garribex.kronos.TimeStampException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * Connects to the TSA by using HTTP protocol.
 *
 */
public class HttpTimeStampConnector {

	private static final String TS_QUERY_MIME_TYPE = "application/timestamp-query";
	private static final String TS_REPLY_MIME_TYPE = "application/timestamp-reply";
	private static final int CONNECT_TIMEOUT = 15000;

	private String tsaUrl = null;
	private String proxy = null;
	private int port = -1;
	private String userTsa = null;
	private String passTsa = null;

	/**
	 * Sets the url. 
	 * @param tsaUrl the tsa url.
	 */
	public HttpTimeStampConnector(String tsaUrl, String userTsa, String passTsa) {
		this.tsaUrl = tsaUrl;
		this.proxy = null;
		this.port = -1;
		this.userTsa = userTsa;
		this.passTsa = passTsa;
	}

	/**
	 * Sets the url and proxy.
	 * @param tsaUrl the tsa url.
	 * @param proxy the proxy.
	 * @param port the port.
	 */
	public HttpTimeStampConnector(String tsaUrl, String proxy, int port, String userTsa, String passTsa) {
		this.tsaUrl = tsaUrl;
		this.proxy = proxy;
		this.port = port;
		this.userTsa = userTsa;
		this.passTsa = passTsa;
	}

	/**
	 * Sends a timestamp request over HTTP. 
	 * @param request the timestamp request in binary
	 * @return the raw timestamp reply 
	 * @throws TimeStampException 
	 * @throws MalformedURLException 
	 * @throws IOException 
	 */
	public byte[] sendTimestamp(byte[] request) throws TimeStampException,
			MalformedURLException, IOException {

		HttpURLConnection connection = null;

		// Check whether a proxy has been setted
		if (proxy == null) {
			connection = (HttpURLConnection) new URL(tsaUrl).openConnection();
		} else {
			// Create the proxy.
			InetSocketAddress isa = new InetSocketAddress(proxy, port);
			// The proxy is always treated as an HTTP proxy at the given port; with this
			// constructor the port must be in 0..65535 or InetSocketAddress throws
			// IllegalArgumentException.
			connection = (HttpURLConnection) new URL(tsaUrl)
					.openConnection(new Proxy(Proxy.Type.HTTP, isa));
		}

		// Set the connection.
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", TS_QUERY_MIME_TYPE);
		connection.setRequestMethod("POST");
		
		// Basic authentication is added only when both user and password are present; with either
		// one null the request goes out without an Authorization header.
		if(userTsa != null && passTsa != null) {
						
			String userpass = userTsa + ":" + passTsa;
			String basicAuth = "Basic " + new String(
					java.util.Base64.getEncoder().encode(userpass.getBytes()));
			
			connection.setRequestProperty("Authorization", basicAuth);
		}		
		
					
		// No read timeout is set, so a TSA that accepts the connection but never replies blocks
		// the read below indefinitely.
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.connect();

		// Send the request to the TSA.
		DataOutputStream dataOut = null;
		try {
			dataOut = new DataOutputStream(connection
					.getOutputStream());
			dataOut.write(request, 0, request.length);
			dataOut.flush();
		} finally {
			// Closing the output stream ends the request body; the reply is read only after this.
			if (dataOut != null) {
				dataOut.close();
			}
		}

		// Permorm the request and try to read the reply.
		BufferedInputStream inReader = null;
		byte[] reply = null;

		try {

			inReader = new BufferedInputStream(connection.getInputStream());

			int contentLength = connection.getContentLength();
			// A reply without a Content-Length header reports -1; treating it as Integer.MAX_VALUE
			// makes the loop read until end of stream instead of stopping at once.
			if (contentLength == -1) {
				contentLength = Integer.MAX_VALUE;
			}

			// The MIME type is checked before any body byte is read, so a reply of the wrong type
			// fails with TimeStampException without buffering its content. A null Content-Type
			// also fails this check.
			verifyMimeType(connection.getContentType());

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int currentIndex = 0;
			int readLength = 0;

			while (currentIndex < contentLength) {
				readLength = inReader.read(chunk, 0, Math.min(chunk.length,
						contentLength - currentIndex));
				// The stream ended before the expected length.
				if (readLength == -1) {
					// A short body is returned as is, with no error; any length mismatch surfaces
					// only when the reply is parsed.
					break;
				}
				buffer.write(chunk, 0, readLength);
				currentIndex += readLength;
			}
			reply = buffer.toByteArray();
		} finally {
			if (inReader != null) {
				inReader.close();
			}
		}

		return reply;
	}

	/**
	 * Verifies the Mime Content-Type.
	 * @param contentType the MIME Content-Type of the reply
	 * @throws TimeStampException if the MIME Content-Type is not 
	 * "application/timestamp-reply"
	 */
	private void verifyMimeType(String contentType) throws TimeStampException {
		if (!TS_REPLY_MIME_TYPE.equalsIgnoreCase(contentType)) {
			throw new TimeStampException(
					"MIME Content-Type is not application/timestamp-reply");
		}

	}

}
