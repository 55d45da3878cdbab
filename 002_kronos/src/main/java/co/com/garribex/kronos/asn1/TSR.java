package co.com.garribex.kronos.asn1;

import co.com.garribex.kronos.TimeStampConstants;
import co.com.garribex.kronos.TimeStampException;
import co.com.garribex.kronos.util.FileOperator;
import co.com.garribex.kronos.util.TSPDate;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERSequenceParser;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.tsp.GenTimeAccuracy;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * This is a time stamp response. It allows to verify the response information,
 * its validity and allows to verify if the response matches a time stamp
 * request.
 * 
 * 
 */
public class TSR implements Serializable {

	/**
	 * UID
	 */
	private static final long serialVersionUID = -5229235032284484275L;

	private TimeStampResponse bcResponse = null;
	private int status = -1;
	private String failInfo = null;
	private int failCode = -1;
	private String tsaName = null;
	private byte[] tsaPublicKey = null;
	private String tsaKeyAlgorithm = null;
	X509Certificate tsaCertificate = null;
	private byte[] hashedMsg = null;
	private String hashAlgorithmOid = null;
	private BigInteger nonce = null;
	private String policyId = null;
	private BigInteger serialNumber = null;
	private Date time;
	private int accuracySeconds = 0;
	private int accuracyMillis = 0;
	private int accuracyMicros = 0;

	private String tspTimeString = null;
	private TSPDate tspTime = null;

	private List<X509Certificate> lstCertificates = new Vector<X509Certificate>();

	/**
	 * Creates an instance of a Timestamp Response. The TSA response is
	 * contained in a ASN.1 DER encoded array of bytes.
	 * 
	 * @param asn
	 *            the ASN.1 DER encoded response.
	 * @throws TimeStampException
	 */
	public TSR(byte[] asn) throws TimeStampException {
		initialize(asn);
	}

	/**
	 * Gets the DER encoded response from a file.
	 * 
	 * @param respPath
	 *            the path of the TimeStamp Response file.
	 * @throws TimeStampException
	 */
	public TSR(String respPath) throws TimeStampException {

		FileOperator fileOperator = new FileOperator();
		byte[] content = fileOperator.readFileToByteArray(respPath);
		initialize(content);
	}

	/**
	 * Initializes the time stamp response from a DER array of bytes.
	 * 
	 * @param asn
	 *            the DER array of bytes.
	 * @throws TimeStampException 
	 */
	private void initialize(byte[] asn) throws TimeStampException {

		try {
			// The BC provider is registered before parsing, because validateToken later names "BC"
			// explicitly. Adding it again after it is already installed leaves the provider list
			// unchanged.
			Security.addProvider(new BouncyCastleProvider());

			this.bcResponse = new TimeStampResponse(asn);

			status = bcResponse.getStatus();

			PKIFailureInfo failureInformation = bcResponse.getFailInfo();
			// failInfo and failCode keep their defaults, null and -1, when the response has no
			// failure information; printResponse relies on -1 to mean no error.
			if (failureInformation != null) {

				failInfo = failureInformation.toString();
				failCode = failureInformation.intValue();
			}

			TimeStampToken stampToken = bcResponse.getTimeStampToken();

			// A rejected response carries no token, and then every token-derived field stays null.
			if (stampToken != null) {

				TimeStampTokenInfo stampInfo = stampToken.getTimeStampInfo();

				GenTimeAccuracy accuracy = stampInfo.getGenTimeAccuracy();
				if (accuracy != null) {
					accuracySeconds = accuracy.getSeconds();
					accuracyMillis = accuracy.getMillis();
					accuracyMicros = accuracy.getMicros();
				}

				nonce = stampInfo.getNonce();
				time = stampInfo.getGenTime();
				
				
				// The generation time is parsed again from the raw TSTInfo encoding to keep the
				// time string as it was encoded, for example its fractional seconds, which the
				// Date from getGenTime cannot hold.
				DERSequenceParser enc = (DERSequenceParser) new ASN1StreamParser(stampInfo.getEncoded()).readObject();
				ASN1Sequence seq = (ASN1Sequence) enc.getDERObject();
				tspTimeString = TSTInfo.getInstance(seq).getGenTime().getTime();
				tspTime = new TSPDate(tspTimeString);
				
				policyId = stampInfo.getPolicy();
				serialNumber = stampInfo.getSerialNumber();
				hashAlgorithmOid = stampInfo.getMessageImprintAlgOID();
				hashedMsg = stampInfo.getMessageImprintDigest();

				CertStore lista = stampToken.getCertificatesAndCRLs(
						"Collection", null);
				// The cast depends on the Collection CertStore returning a HashSet; any other
				// collection type throws ClassCastException, which is not caught here.
				HashSet<X509Certificate> lst = (HashSet<X509Certificate>) lista
						.getCertificates(null);

				for (X509Certificate cert : lst) {
					this.lstCertificates.add(cert);

					// get the TSA certificate (extended key usage id-kp-timeStamping).
					try {
						
						List<String> extendedUsage = cert.getExtendedKeyUsage();

						// The TSA certificate is the one whose extended key usage includes
						// id-kp-timeStamping. If several match, the last one in set iteration
						// order wins; if none matches, the TSA fields stay null and
						// isCertificateAttached returns false.
						if (extendedUsage != null && extendedUsage.contains("1.3.6.1.5.5.7.3.8")) { 

							tsaCertificate = cert;

							tsaPublicKey = cert.getPublicKey().getEncoded();
							// This stores the certificate's signature algorithm OID, which is the
							// algorithm the issuer used to sign the certificate, not the algorithm
							// of the TSA key.
							tsaKeyAlgorithm = cert.getSigAlgOID();
							tsaName = cert.getSubjectDN().toString();
						}
					}catch(CertificateParsingException e) {
						throw new TimeStampException("Unable to parse the response certificate. " + e.getMessage());
					}

				}
			}

		} catch (CertStoreException e) {
			throw new TimeStampException("Unable to get certificates: "
					+ e.getMessage());

		} catch (NoSuchAlgorithmException e) {
			throw new TimeStampException("Unable to get certificates: "
					+ e.getMessage());

		} catch (NoSuchProviderException e) {
			throw new TimeStampException("Unable to get certificates:"
					+ e.getMessage());
		} catch (CMSException e) {
			throw new TimeStampException("Unable to get certificates: "
					+ e.getMessage());

		} catch (TSPException e) {
			throw new TimeStampException(
					"Unable to inicialized an instance of a TSR object. "
							+ e.getMessage());
		
		} catch (IOException e) {
			throw new TimeStampException(
					"Unable to inicialized an instance of a TSR object. "
							+ e.getMessage());
		}
	}

	/**
	 * Gets the DER Encoding of the response.
	 * 
	 * @return the DER Encoding of the response.
	 * @throws TimeStampException
	 */
	public byte[] getDerEncoded() throws TimeStampException {

		try {
			return this.bcResponse.getEncoded();
		} catch (IOException e) {
			throw new TimeStampException(
					"Unable to enconde the TSR object. " + e.getMessage());
		}
	}

	/**
	 * Gets the response status.
	 * 
	 * @return the staus of the response.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Gets the failure information.
	 * 
	 * @return the failure information.
	 */
	public String getFailInfo() {
		return failInfo;
	}

	/**
	 * Gets the failure code.
	 * 
	 * @return the failure code.
	 */
	public int getFailCode() {
		return failCode;
	}

	/**
	 * Gets the name of the Time Stamp Authority which generates this response.
	 * 
	 * @return the name of the Time Stamp Authority which generates this
	 *         response.
	 */
	public String getTsaName() {
		return tsaName;
	}
	
	/**
	 * Gets the the X509Certificate of the Time Stamp Authority. 
	 * @return the X509Certiticate of the Time Stamp Authority. 
	 */
	public X509Certificate getTSACertificate() {
		return this.tsaCertificate;
	}

	/**
	 * Gets the public key of the Time Stamp Authority.
	 * 
	 * @return the public key of the Time Stamp Authority.
	 */
	public byte[] getTsaPublicKey() {
		return tsaPublicKey;
	}

	/**
	 * Gets the key algorithm used by the Time Stamp Authority.
	 * 
	 * @return the key algorithm used by the Time Stamp Authority.
	 */
	public String getTsaKeyAlgorithm() {
		return tsaKeyAlgorithm;
	}

	/**
	 * Gets the hashed message associated to the response.
	 * 
	 * @return the hashed message associated to the response.
	 */
	public byte[] getHashedMsg() {
		return hashedMsg;
	}

	/**
	 * Gets the Hash algorithm OID used by the Time Stamp Authority.
	 * 
	 * @return the Hash OID algorithm used by the Time Stamp Authority.
	 */
	public String getHashAlgorithmOid() {
		return hashAlgorithmOid;
	}

	/**
	 * Gets the nonce.
	 * 
	 * @return the nonce.
	 */
	public BigInteger getNonce() {
		return nonce;
	}

	/**
	 * Gets the Time Stamp Authority Policy ID.
	 * 
	 * @return the Time Stamp Authority Policy ID.
	 */
	public String getPolicyId() {
		return policyId;
	}

	/**
	 * Gets the serial number for this response.
	 * 
	 * @return the serial number for this response.
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Gets the generation time. 
	 * @return the generation time.
	 */	
	public Date getTime() {
		return time;
	}

	/**
	 * Gets the accuracy seconds.
	 * 
	 * @return the accuracy seconds.
	 */
	public int getAccuracySeconds() {
		return accuracySeconds;
	}

	/**
	 * Gets the accuracy milliseconds.
	 * 
	 * @return the accuracy milliseconds.
	 */
	public int getAccuracyMillis() {
		return accuracyMillis;
	}

	/**
	 * Gets the accuracy microseconds.
	 * 
	 * @return the accuracy microseconds.
	 */
	public int getAccuracyMicros() {
		return accuracyMicros;
	}

	/**
	 * Gets whether the certificate of the Time Stamp Authority is attached.
	 * 
	 * @return true if the certificate is attached.
	 */
	public boolean isCertificateAttached() {
		return this.tsaCertificate != null;
	}

	/**
	 * This method validates the TimeStampToken in this TimeStampResponse.
	 * @param cert the certificate that was used to sign the time stamp response. 
	 * @throws TimeStampException 
	 * @throws CertificateExpiredException 
	 * @throws CertificateNotYetValidException 
	 * @throws TSPValidationException 
	 * @throws NoSuchProviderException 
	 * @throws TSPException 
	 */
	public void validateToken(X509Certificate cert) throws TimeStampException, 
			CertificateExpiredException, CertificateNotYetValidException, TSPValidationException, 
			NoSuchProviderException, TSPException {

		// Status values 0 and 1 are the two granted statuses of the time-stamp protocol; only
		// these carry a token that can be validated. Any other status raises TimeStampException
		// before the token is read.
		if (status == TimeStampConstants.GRANTED || status == TimeStampConstants.GRANTED_WITH_MODS) {
			
			TimeStampToken token = this.bcResponse.getTimeStampToken();
			// Validation checks the token signature against the given certificate; the
			// certificate's validity period can raise the declared expired or not-yet-valid
			// exceptions.
			token.validate(cert, "BC");

		} else {

			throw new TimeStampException(
					"Time Stamp Not Granted, cannot be validated.");
		}

	}

	/**
	 * Verifies that the response is valid for a timestamp request. 
	 *  
	 * @param tsq is the timestamp request.
	 * @throws IOException 
	 * @throws TSPException 
	 * @throws TimeStampException 
	 */
	public void validateRequest(TSQ tsq) throws TSPException, IOException, TimeStampException {
		// The request is rebuilt from its DER encoding, so the TSQ must have come from the byte[]
		// constructor. The check compares imprint, nonce and policy, among others, and throws
		// TSPValidationException on any mismatch.
		this.bcResponse.validate(new TimeStampRequest(tsq.getDerEncoded()));
	}

	/**
	 * Stores the binary representation of the TSR to a file.
	 * @param filePath the path of the file to store the TSR.  
	 * @throws TimeStampException 
	 */
	public void storeToFile(String filePath) throws TimeStampException {
	
		byte[] derEncoded = getDerEncoded();
		FileOperator fileOperator = new FileOperator();
		fileOperator.saveFileFromByte(filePath, derEncoded);
	}

	/**
	 * This method prints a description of the information contained by the CMS Timestamp
	 */
	public void printResponse() {

		System.out.println("_____________________________________________________");
		System.out.println("RESPONSE CONTENT ");
		System.out.println("\t Status: " + status);
		System.out.println("\t Fail info: "
				+ (this.failCode == -1 ? "No error" : this.failCode));
		System.out.println("\t TSA singer algorithm: "
				+ (this.tsaKeyAlgorithm == null ? "Not available"
						: this.tsaKeyAlgorithm));

		System.out.println("\t Accuracy");
		System.out.println("\t \t Accuracy seconds: " + accuracySeconds);
		// The microseconds line is printed before the milliseconds line.
		System.out.println("\t \t Accuracy micros: " + accuracyMicros);
		System.out.println("\t \t Accuracy millis: " + accuracyMillis);

		System.out.println("\t Nonce: " + nonce);
		System.out.println("\t Time: " + time);
		System.out.println("\t Policy id: " + policyId);
		System.out.println("\t Serial number: "
				+ (serialNumber == null ? "Serial number not available "
						: serialNumber));
		System.out.println("\t TSA name: " + tsaName);
		System.out.println("\t Hash algorithm oid: " + hashAlgorithmOid);
		System.out.println("\t Hashed message: "
				+ (hashedMsg == null ? null : new String(Hex.encode(hashedMsg))));

		System.out.println("");
		System.out.println("\t Certificates: ");
		if (this.lstCertificates.size() == 0) {
			System.out.println("\t \t Certificate not included ");
		} else {
			int cont = 0;
			for (X509Certificate cert : lstCertificates) {
				cont++;
				System.out.println("\t -------------------------");
				System.out.println(" \t Certificate " + cont);
				try {
					List<String> extendedUsage = cert.getExtendedKeyUsage();

					if (extendedUsage != null) {
						for (String ext : extendedUsage) {
							System.out.println("\t Extended usage: " + ext);
						}
					}
				} catch (CertificateParsingException e) {
					// A certificate whose usage cannot be parsed is reported here and the listing
					// goes on with its DNs.
					System.out.println("Error printing the TSR.");
					e.printStackTrace();
				}
				System.out.println("\t DN subject: " + cert.getSubjectDN());
				System.out.println("\t DN issur name" + cert.getIssuerDN());
				System.out.println("\t -------------------------");
			}
		}
		System.out.println("END RESPONSE CONTENT");
		System.out.println("_____________________________________________________");
	}
	
	/**
	 * Gets the time of the TST as a {@link co.com.garribex.kronos.util.TSPDate}
	 * @return the {@link co.com.garribex.kronos.util.TSPDate}
	 */
	public TSPDate getTspTime() {
		return tspTime;
	}

	/**
	 * Gets the time as a String date. 
	 * @return the String date.
	 */
	public String getTspTimeString() {
		return tspTimeString;
	}
	
}
