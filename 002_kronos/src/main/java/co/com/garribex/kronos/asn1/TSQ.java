package co.com.garribex.kronos.asn1;

import co.com.garribex.kronos.TimeStampException;
import co.com.garribex.kronos.TimeStampExtension;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.util.encoders.Hex;

/**
 * This class represents a TimeStamp Query. It can inspect the information
 * contained in a TSQ and it can generate a DER encoding of Timestamp Query.
 * 
 * 
 */
public class TSQ implements Serializable {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 2851071959405476744L;

	private String reqPolicy = null;
	private BigInteger nonce = null;
	private boolean certReq = false;

	private Collection<TimeStampExtension> extensions = new Vector<TimeStampExtension>();
	private String hashAlgorithmOid = null;
	private byte[] hashedMsg = null;

	/**
	 * Only the byte[] constructor sets this; on an instance made with the empty constructor
	 * bcRequest stays null and getDerEncoded throws TimeStampException.
	 */
	private TimeStampRequest bcRequest;

	/**
	 * An empty contructor.
	 */
	public TSQ() {

	}

	/**
	 * Contructor that inicialize the timestamp query with an array of bytes
	 * with the DER encoding of the query.
	 * 
	 * @param asnRequest a DER encoding of a Timestamp Query.
	 * 
	 * @throws TimeStampException
	 */
	public TSQ(byte[] asnRequest) throws TimeStampException {
		try {
			// Build the inner BC timestamp request object.
			this.bcRequest = new TimeStampRequest(asnRequest);

			this.hashedMsg = bcRequest.getMessageImprintDigest();
			this.hashAlgorithmOid = bcRequest.getMessageImprintAlgOID();
			this.reqPolicy = bcRequest.getReqPolicy();
			this.nonce = bcRequest.getNonce();
			this.certReq = bcRequest.getCertReq();

			// Extract the critical extension information.
			Set<String> criticalExtensions = bcRequest
					.getCriticalExtensionOIDs();

			// Both extension sets are checked for null because a request without extensions can
			// yield null rather than an empty set; in that case the collection simply stays empty.
			if (criticalExtensions != null) {

				// Critical extensions are added before non-critical ones, so getExtensions lists
				// every critical entry first, each in the order the underlying set returns them.
				for (String oidExtension : criticalExtensions) {
					byte[] value = bcRequest.getExtensionValue(oidExtension);
					TimeStampExtension tspExtension = new TimeStampExtension(
							oidExtension, true, value);
					this.extensions.add(tspExtension);
				}
			}

			// Extract the non critical extension information.
			Set<String> nonCriticalExtensions = bcRequest
					.getNonCriticalExtensionOIDs();

			if (nonCriticalExtensions != null) {

				for (String oidExtension : nonCriticalExtensions) {

					byte[] value = bcRequest.getExtensionValue(oidExtension);
					TimeStampExtension tspExtension = new TimeStampExtension(
							oidExtension, false, value);
					this.extensions.add(tspExtension);
				}
			}

		} catch (IOException e) {
			throw new TimeStampException(
					"Unable to create a TSP based on the asn sequence. "
							+ e.getMessage());
		}
	}

	/**
	 * Gets the request policy of the query.
	 * 
	 * @return the request policy of the query.
	 */
	public String getReqPolicy() {
		return reqPolicy;
	}

	/**
	 * Gets the nonce for the request.
	 * 
	 * @return the nonce for the request.
	 */
	public BigInteger getNonce() {
		return nonce;
	}

	/**
	 * Is the certificate required.
	 * 
	 * @return true if the certificate is required.
	 */
	public boolean getCertReq() {
		return certReq;
	}

	/**
	 * Gets the extensions of the request.
	 * 
	 * @return the extensions of the request.
	 */
	public Collection<TimeStampExtension> getExtensions() {
		// The live internal collection is returned, so changes by a caller also change this query.
		return extensions;
	}

	/**
	 * Gets the hash algorithm OID.
	 * 
	 * @return the hash algorithm OID.
	 */
	public String getHashAlgorithmOid() {
		return hashAlgorithmOid;
	}

	/**
	 * Gets the hashed message.
	 * 
	 * @return the hashed message.
	 */
	public byte[] getHashedMsg() {
		return hashedMsg;
	}

	/**
	 * Gets the DER encoding of the request.
	 * 
	 * @return the DER encoding of the request.
	 * @throws TimeStampException 
	 */
	public byte[] getDerEncoded() throws TimeStampException {
		if (bcRequest == null)
			throw new TimeStampException("Unable to codificate the TSP. There is no request.");
		try {
			// The encoding comes from the parsed request, not from the fields above, so it
			// reflects the bytes given to the constructor.
			return bcRequest.getEncoded();
		} catch (IOException e) {
			throw new TimeStampException("Unable to codificate the TSP. "
					+ e.getMessage());
		}
	}

	/**
	 * Prints the content of the timestamp query.
	 */
	public void printRequest() {

		System.out.println("");
		System.out.println("REQUEST CONTENT ");

		System.out.println("\t Hashed message: " + new String(Hex.encode(hashedMsg)));
		System.out.println("\t Hash algorithm OID: " + hashAlgorithmOid);
		System.out.println("\t Request policy: " + reqPolicy);
		System.out.println("\t Nonce: " + nonce);
		System.out.println("\t CertReq: " + certReq);

		Iterator<TimeStampExtension> it = this.extensions.iterator();
		System.out.println("\t Extensions: ");
		int q = 1;
		while (it.hasNext()) {
			System.out.println("\t \t Extension " + q + ": ");
			TimeStampExtension ex = it.next();
			System.out.println("\t \t OID: " + ex.getExtensionOID()
					+ " Is critical: " + ex.getIsACriticalExtension()
					+ " Value: " + new String(Hex.encode(ex.getExtensionValue())));
			q++;
		}

		// q is still 1 only when the loop never ran, meaning there are no extensions.
		System.out.println((q == 1 ? "\t \t No extensions available."
				: "") + "");

		System.out.println("END REQUEST CONTENT");
		System.out.println("");
	}


}
