package co.com.garribex.kronos;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

/**
 * Constants and tables of the time stamp protocol.
 */
public class TimeStampConstants {
	
	// constants defining error types
	
	/** Error type: OK */
	public static final int OK = 0;
	
	/** Error type: Signed hash and computed Hash (local) are diferent  */
	public static final int DIFFERENT_FILE_HASH = 1;
	
	/** Error type: Issuer key hash in response and computed issuer key hash in CertID are diferent */
	public static final int DIFFERENT_CERT_HASH = 2;
	
	/** Error type: Issuer name hash in response and computed issuer name hash in CertID are diferent */
	public static final int DIFFERENT_CERT_NAME = 4;
	
	/** Error type: Verification of certificates and certificate chain for the signature of a TSR fail */
	public static final int DIFFERENT_CERT_ID = 3;
	
	/** Error type: The certificate used in the signature is not issued by our TSA*/
	public static final int FOREIGN_SIGNATURE = 5;
	
	/** Error type: The response is missing certificates to build the chain of trust or has too many */
	public static final int INVALID_CERT_FORMAT = 6;
	
	/** Error type: TSR is corrupt or signed by a non trusted issuer or there was a configuration error */
	public static final int UNKNOWN_ERROR = 7;
	
	/** Error type: The algorithm used to compute hashes in the TSQ is not supported by the TSA */
	public static final int INVALID_ALGORITHM = 8;

	/** Error type: Import CMS signature failed */
	public static final int CMS_ERROR = 9;
	
	/** Error type: The certificate used in the signature is expired or is not a time stamp certificate */
	public static final int EXPIRED_KEY_SIGNATURE = 10;
	
	/** Error type: The certificate used in the signature hasn't started being valid yet */
	public static final int CERTIFICATE_NOT_YET_VALID = 11;
	
	/** Error type: Invalid algorithm in request. */
	public static final int INVALID_REQUEST_ALGORITHM = 12;
	
	/** Error type: Invalid policy in request. */
	public static final int INVALID_REQUEST_POLICY = 13;
	
	/** Error type: Extensions in request not accepted. */
	public static final int INVALID_REQUEST_EXTENSIONS = 14;
	
	/** Error type: Invalid digest length in request. */
	public static final int INVALID_REQUEST_DIGEST_LENGHT = 15;
	
	/** Error type: Invalid nonce in request. */
	public static final int INVALID_REQUEST_NONCE = 16;
	
	/** Error type: Malformed request. */
	public static final int REQUEST_MALFORMED = 17;
	
	/** Error type: TimeStampToken not found. */
	public static final int NO_TOKEN_FOUND_BUT_EXPECTED = 18;
	
	/** Error type: TimeStampToken has a certificate and it shouldn't be there. */
	public static final int NO_CERTIFICATE_EXPECTED_BUT_FOUND = 19;
	
	/** Error type: TimeStampToken has no certificate and it's there. */
	public static final int CERTIFICATE_EXPECTED_BUT_NOT_FOUND = 20;
	
	/** Error type: Certificate is valid but it's revoked. */
	public static final int CERTIFICATE_REVOKED = 21;
	
	// Field names of a TSQ

	/** Field name: version */
	public static final String VERSION = "version";
	
	/** Field name: reqPolicy */
	public static final String REQ_POLICY = "reqPolicy";
	
	/** Field name: nonce */
	public static final String NONCE = "nonce";
	
	/** Field name: certReq */
	public static final String CERT_REQ = "certReq";
	
	/** Field name: hashAlgorithm  */
	public static final String IMPRINT_HASH_ALGORITHM = "hashAlgorithm";
	
	/** Field name: hashedMessage  */
	public static final String IMPRINT_HASHED_MESSAGE = "hashedMessage";
	
	/** Field name: extensions */
	public static final String EXTENSIONS = "extensions";
	
	/** Secure hash name: MD5 */
	public static final String MD5 = "MD5";
	
	/** Secure hash name: SHA-1 */
	public static final String SHA_1 = "SHA-1";
	
	/** Secure hash name: SHA-256 */
	public static final String SHA_256 = "SHA-256";
	
	/** Secure hash name: SHA-384 */
	public static final String SHA_384 = "SHA-384";
	
	/** Secure hash name: SHA-512 */
	public static final String SHA_512 = "SHA-512";
	
	/** Secure hash oid value: MD5 */
	public static final String oidMD5 = "1.2.840.113549.2.5";
	
	/** Secure hash oid value: SHA-1 */
	public static final String oidSHA1 = "1.3.14.3.2.26";
	
	/** Secure hash oid value: SHA-256 */
	public static final String oidSHA256 = NISTObjectIdentifiers.id_sha256.getId();
	
	/** Secure hash oid value: SHA-384 */
	public static final String oidSHA384 = NISTObjectIdentifiers.id_sha384.getId();
	
	/** Secure hash oid value: SHA-512 */
	public static final String oidSHA512 = NISTObjectIdentifiers.id_sha512.getId();
	
	// Field names of a TSR
	
	/** Field name: time */
	public static final String DATE = "time";
	
	/** Field name: serialNumber */
	public static final String SERIAL_NUMBER = "serialNumber";

	/** Field name: ordering */
	public static final String ORDERING = "ordering";
	
	/** Field name: tagGeneralName */
	public static final String TAG_GENERAL_NAME = "tagGeneralName";
	
	/** Field name: generalName */
	public static final String GENERAL_NAME = "generalName";

	/** Field name: policyID */
	public static final String POLICY_ID = "policyID";	
	
	// accuracy
	
	/** Field name: seconds */
	public static final String ACCURACY_SECONDS = "seconds";
	
	/** Field name: micros */
	public static final String ACCURACY_MICROS = "micros";
	
	/** Field name: millis */
	public static final String ACCURACY_MILLIS = "millis";
	
	// PKI Status values
	
	/** Status value: granted */
	public static final int GRANTED = 0;
	
	/** Status value: grantedWithMods */
	public static final int GRANTED_WITH_MODS = 1;
	
	/** Status value: rejection */
	public static final int REJECTION = 2;
	
	/** Status value: waiting */
	public static final int WAITING = 3;
	
	/** Status value: revocationWarning */
	public static final int REVOCATION_WARNING = 4;
	
	/** Status value: revocationNotification */
	public static final int REVOCATION_NOTIFICATION = 5;
	
	// PKI Failures values
	
	/** Failure value: badAlg */
	public static final int BAD_ALG = 0;
	
	/** Failure value: badRequest */
	public static final int BAD_REQUEST = 2;
	
	/** Failure value: badDataFormat */
	public static final int BAD_DATA_FORMAT = 5;
	
	/** Failure value: timeNotAvailable */
	public static final int TIME_NOT_AVAILABLE = 14;
	
	/** Failure value: unacceptedPolicy */
	public static final int UNACCEPTED_POLICY = 15;
	
	/** Failure value: unacceptedExtensions */
	public static final int UNACCEPTED_EXTENSIONS = 16;
	
	/** Failure value: addInfoNotAvailable */
	public static final int ADD_INFO_NOT_AVAILABLE = 17;
	
	/** Failure value: systemFailure */
	public static final int SYSTEM_FAILURE = 25;
	
	// KeyStore fields
	
	/** KeyStore field: path */
	public static final String KEYSTORE_PATH = "path";
	
	/** KeyStore field: bytes */
	public static final String KEYSTORE_BYTE = "bytes";
	
	/** KeyStore field: keyStore */
	public static final String KEYSTORE = "keyStore";
	
	/** KeyStore field: password */
	public static final String KEYSTORE_PASSWORD = "password";
	
	/** KeyStore field: alias */
	public static final String KEYSTORE_ALIAS = "alias";
	
	/** KeyStore field: certificate */
	public static final String CERTIFICATE = "certificate";
	
	// Possible types of the "File" parameter of TimeStampProvider api

	/** Trace: tipo time stamp request */
	public static String TIME_STAMP_REQ = "timeStampReq";
	
	/** Trace: crl */
	public static String CRL = "crl";
	
	/**
	 * Gets the secure hash oid depending of the algorithm name.
	 * 
	 * @param algorithm the name of the algorithm.
	 * @return the secure hash oid.
	 * @throws TimeStampException
	 */
	public static String getOIDAlgorithm(String algorithm)
			throws TimeStampException {
		// Maps a hash name to its dotted OID string. The match is exact and case-sensitive, so
		// "sha-256" or "SHA256" is rejected; only the five names declared above are accepted. A
		// null name matches none of them and also ends in the exception, whose message then reads
		// "Invalid algorithm: null". MD5 and SHA-1 use literal OIDs, while the SHA-2 family takes
		// its OIDs from the BouncyCastle NIST identifiers.
		if (MD5.equals(algorithm))
			return oidMD5;
		else if (SHA_1.equals(algorithm))
			return oidSHA1;
		else if (SHA_256.equals(algorithm))
			return oidSHA256;
		else if (SHA_384.equals(algorithm))
			return oidSHA384;
		else if (SHA_512.equals(algorithm))
			return oidSHA512;
		else
			throw new TimeStampException("Invalid algorithm: " + algorithm);
	}

	/**
	 * Gets the secure hash name depending of the algorithm oid.
	 * 
	 * @param algorithmOID the oid of the algorithm.
	 * @return the secure hash name.
	 * @throws TimeStampException
	 */
	public static String getAlgorithm(String algorithmOID)
			throws TimeStampException {
		// Inverse of getOIDAlgorithm, so the two tables must be kept in step: adding a name to one
		// without the other breaks the round trip name to OID and back to name. The comparison is
		// on the dotted string only, so an OID written with different spacing or leading zeros
		// does not match. A null or unknown OID throws instead of returning null, so callers never
		// receive a null name from here.
		if (oidMD5.equals(algorithmOID))
			return MD5;
		else if (oidSHA1.equals(algorithmOID))
			return SHA_1;
		else if (oidSHA256.equals(algorithmOID))
			return SHA_256;
		else if (oidSHA384.equals(algorithmOID))
			return SHA_384;
		else if (oidSHA512.equals(algorithmOID))
			return SHA_512;
		else
			throw new TimeStampException("Invalid algorithm OID: " + algorithmOID);
	}
	
}
