package co.com.garribex.kronos.utils;

import co.com.garribex.kronos.exception.KronosException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Class with constants of a Timestamp
 */
public class TimeStampConstants {

	/**
	 * Stamped and file with the same hash<br>
	 * Stamped certificate and the requester certificate with the same representation<br>
	 * Stamped certificate id and the requester id with the same representation
	 */
	public static final int OK = 0;
	/**
	 * Check that the hash value presented in the validation request
	 * matches the hash value contained in the TimeStampToken
	 */
	public static final int DIFFERENT_FILE_HASH = 1;
	/**
	 * Different certificate hash
	 */
	public static final int DIFFERENT_CERT_HASH = 2;
	/**
	 * Different certificate id
	 */
	public static final int DIFFERENT_CERT_ID = 3;
	/**
	 * Different certificate name
	 */
	public static final int DIFFERENT_CERT_NAME = 4;
	/**
	 * Check that the TimeStampToken contains no unsupported critical
	 * extension
	 */
	public static final int FOREIGN_SIGNATURE = 5;
	/**
	 * Verification result codes run 0 to 21. The TSA status and failure blocks below reuse the
	 * same numbers (OK, GRANTED and BAD_ALG are all 0), so a bare int does not say which set it
	 * belongs to.
	 */
	public static final int INVALID_CERT_FORMAT = 6;
	/**
	 * Unknown error
	 */
	public static final int UNKNOWN_ERROR = 7;
	/**
	 * Invalid algorithm
	 */
	public static final int INVALID_ALGORITHM = 8;
	/**
	 * Check that the syntax of the TimeStampToken is valid
	 */
	public static final int CMS_ERROR = 9;
	/**
	 * Expired signing key
	 */
	public static final int EXPIRED_KEY_SIGNATURE = 10;
	/**
	 * Certificate Not Yet Valid
	 */
	public static final int CERTIFICATE_NOT_YET_VALID = 11;
	/**
	 * The request was rejected because the TSA does not recognize or support
	 * the algorithm identifier in the hashAlgorithm field of the
	 * TimeStampReq
	 */
	public static final int INVALID_REQUEST_ALGORITHM = 12;
	/**
	 * The request was rejected because the TSA does not recognize or support
	 * the policy identifier in the reqPolicy field of the TimeStampReq
	 */
	public static final int INVALID_REQUEST_POLICY = 13;
	/**
	 * the TSA does not recognize or support the extensions contained in the
	 * extensions field of the TimeStampReq
	 */
	public static final int INVALID_REQUEST_EXTENSIONS = 14;
	/**
	 * The request was rejected because the length of the value of the
	 * messageHash field of the TimeStampReq is invalid for the algorithm
	 * identified by the hashAlgorithm field of the TimeStampReq (RFC 3161)
	 */
	public static final int INVALID_REQUEST_DIGEST_LENGHT = 15;
	/**
	 * the TSA does not recognize or support the non-zero nonce number
	 * contained in the nonce field of the TimeStampReq
	 */
	public static final int INVALID_REQUEST_NONCE = 16;
	/**
	 * The request was rejected because the data submitted has the wrong
	 * format (RFC 3161)
	 */
	public static final int REQUEST_MALFORMED = 17;
	/**
	 * If "the certReq field not set to TRUE", the validator verifies
	 * that the response contains no TimeStampToken
	 */
	public static final int NO_TOKEN_FOUND_BUT_EXPECTED = 18;
	/**
	 * If "the certReq field set to TRUE", the validator verifies that
	 * the response does contain a TimeStampToken
	 */
	public static final int NO_CERTIFICATE_EXPECTED_BUT_FOUND = 19;
	/**
	 * If "the certReq field set to TRUE, the validator verifies that
	 * the certificate field in SignedData is present
	 */
	public static final int CERTIFICATE_EXPECTED_BUT_NOT_FOUND = 20;
	/**
	 * Certificate revoked
	 */
	public static final int CERTIFICATE_REVOKED = 21;

	// field names
	/**
	 * Version field name
	 */
	public static final String VERSION = "version";
	/**
	 * ReqPolicy field name
	 */
	public static final String REQ_POLICY = "reqPolicy";
	/**
	 * Nonce field name
	 */
	public static final String NONCE = "nonce";
	/**
	 * certReq field name
	 */
	public static final String CERT_REQ = "certReq";
	/**
	 * Hash Algorithm field name
	 */
	public static final String IMPRINT_HASH_ALGORITHM = "hashAlgorithm";
	/**
	 * Hashed Message field name
	 */
	public static final String IMPRINT_HASHED_MESSAGE = "hashedMessage";
	/**
	 * Extensions field name
	 */
	public static final String EXTENSIONS = "extensions";

	/**
	 * MD5 algorithm
	 */
	public static final String MD5 = "MD5";
	/**
	 * SHA-1 algorithm
	 */
	public static final String SHA_1 = "SHA-1";
	/**
	 * SHA-256 algorithm
	 */
	public static final String SHA_256 = "SHA-256";
	/**
	 * SHA-384 algorithm
	 */
	public static final String SHA_384 = "SHA-384";
	/**
	 * SHA-512 algorithm
	 */
	public static final String SHA_512 = "SHA-512";

	/**
	 * MD5 OID
	 */
	public static final String oidMD5 = "1.2.840.113549.2.5";
	/**
	 * SHA-1 OID
	 */
	public static final String oidSHA1 = "1.3.14.3.2.26";
	/**
	 * SHA-256 OID
	 */
	public static final String oidSHA256 = "2.16.840.1.101.3.4.2.1";
	/**
	 * SHA-384 OID
	 */
	public static final String oidSHA384 = "2.16.840.1.101.3.4.2.2";
	/**
	 * SHA-512 OID
	 */
	public static final String oidSHA512 = "2.16.840.1.101.3.4.2.3";

	/**
	 * Date field name
	 */
	public static final String DATE = "time";
	/**
	 * serialNumber field name
	 */
	public static final String SERIAL_NUMBER = "serialNumber";
	/**
	 * ordering field name
	 */
	public static final String ORDERING = "ordering";
	/**
	 * TagGeneralName field name
	 */
	public static final String TAG_GENERAL_NAME = "tagGeneralName";
	/**
	 * GeneralName field name
	 */
	public static final String GENERAL_NAME = "generalName";
	/**
	 * PolicyID field name
	 */
	public static final String POLICY_ID = "policyID";
	/**
	 * Accuracy seconds field name
	 */
	public static final String ACCURACY_SECONDS = "seconds";
	/**
	 * Accuracy micros field name
	 */
	public static final String ACCURACY_MICROS = "micros";
	/**
	 * Accuracy millis field name
	 */
	public static final String ACCURACY_MILLIS = "millis";
	
	// messages for the response of the TSA
	/**
	 * Timestamp was granted
	 */
	public static final int GRANTED = 0;
	/**
	 * Timestamp was granted with modification
	 */
	public static final int GRANTED_WITH_MODS = 1;
	/**
	 * Timestamp was rejected
	 */
	public static final int REJECTION = 2;
	/**
	 * Timestamp is about to grant
	 */
	public static final int WAITING = 3;
	/**
	 * alert of revocation
	 */
	public static final int REVOCATION_WARNING = 4;
	/**
	 * Notification of revocation
	 */
	public static final int REVOCATION_NOTIFICATION = 5;

	// errors of the TSA
	/**
	 * Timestamp Error : Bad algorithm used.
	 */
	public static final int BAD_ALG = 0;
	/**
	 * Timestamp Error : The request is bad.
	 */
	public static final int BAD_REQUEST = 2;
	/**
	 * Timestamp Error : The format of the document is not allowed.
	 */
	public static final int BAD_DATA_FORMAT = 5;
	/**
	 * Timestamp Error : Time Source not available.
	 */
	public static final int TIME_NOT_AVAILABLE = 14;
	/**
	 * Timestamp Error : The policy is not allowed or unknow.
	 */
	public static final int UNACCEPTED_POLICY = 15;
	/**
	 * Timestamp Error : The ext in the request is not allowed .
	 */
	public static final int UNACCEPTED_EXTENSIONS = 16;
	/**
	 * Timestamp Error : Information about the request is not available.
	 */
	public static final int ADD_INFO_NOT_AVAILABLE = 17;
	/**
	 * Timestamp Error : A unexpected error appear
	 */
	public static final int SYSTEM_FAILURE = 25;
	
	//KeyStore Constants
	/**
	 * Path to keystore
	 */
	public static final String KEYSTORE_PATH = "path";
	/**
	 * Bytes of the keystore
	 */
	public static final String KEYSTORE_BYTE = "bytes";
	/**
	 * Keystore constants
	 */
	public static final String KEYSTORE = "keyStore";
	/**
	 * KeyStore password
	 */
	public static final String KEYSTORE_PASSWORD = "password";
	/**
	 * KeyStore alias
	 */
	public static final String KEYSTORE_ALIAS = "alias";
	/**
	 * Name or alias for the certificate
	 */
	public static final String CERTIFICATE = "certificate";
	public static String TIME_STAMP_REQ = "timeStampReq";
	public static String CRL = "crl";

	/**
	 * get OID from algorithmName
	 * 
	 * @param algorithmName
	 * @return
	 * @throws KronosException
	 */
	public static String getOIDAlgorithm(String algorithmName) throws KronosException {
		// Matching ignores case, so "sha-256" gives the SHA-256 OID, but "SHA256" without the
		// hyphen matches nothing. A null name matches nothing either and reaches the exception.
		if (MD5.equalsIgnoreCase(algorithmName))
			return oidMD5;
		if (SHA_1.equalsIgnoreCase(algorithmName))
			return oidSHA1;
		if (SHA_256.equalsIgnoreCase(algorithmName))
			return oidSHA256;
		if (SHA_384.equalsIgnoreCase(algorithmName))
			return oidSHA384;
		if (SHA_512.equalsIgnoreCase(algorithmName))
			return oidSHA512;
		// Any unlisted name fails with the T105 message plus the name as given, for example
		// "T105-text SHA3-256".
		throw new KronosException(KronosException.getMessage("T105") + " " + algorithmName);
	}

	/**
	 * get Algorithm from OID
	 * 
	 * @param hashAlgorithmOid
	 * @return
	 * @throws KronosException
	 */
	public static String getAlgorithm(ASN1ObjectIdentifier hashAlgorithmOid) throws KronosException {
		// Compares the dotted OID string exactly, so a null identifier throws
		// NullPointerException. The returned names are standard Java digest names, so they can go
		// straight into MessageDigest.getInstance.
		if (oidMD5.equals(hashAlgorithmOid.toString()))
			return MD5;
		if (oidSHA1.equals(hashAlgorithmOid.toString()))
			return SHA_1;
		if (oidSHA256.equals(hashAlgorithmOid.toString()))
			return SHA_256;
		if (oidSHA384.equals(hashAlgorithmOid.toString()))
			return SHA_384;
		if (oidSHA512.equals(hashAlgorithmOid.toString()))
			return SHA_512;
		// Any other OID fails with the T105 message plus the OID text.
		throw new KronosException(KronosException.getMessage("T105") + " " + hashAlgorithmOid);
	}
}
