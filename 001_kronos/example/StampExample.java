/*
 * Stamps the file named by the first argument at a TSA on local port 8318 with SHA-256 and no
 * authentication, and prints the fields of the returned TSR. It then verifies the raw response
 * bytes against a second read of the same file.
 */
import co.com.garribex.kronos.TSAProperties;
import co.com.garribex.kronos.TimeStampObject;
import co.com.garribex.kronos.authentications.TSAWithoutAuthentication;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.kronos.response.TSR;
import co.com.garribex.kronos.utils.Utilities;
import co.com.garribex.kronos.verify.TSAVerificationParameters;
import co.com.garribex.kronos.verify.TimeStampVerify;

/**
 * Stamps the file named on the command line at the TSA stand-in (stubs/tsa), then verifies the
 * stamp against the file.
 */
public class StampExample {

	public static void main(String[] args) throws Exception {
		byte[] file = Utilities.getBytesFromFile(args[0]);
		// The false flag marks the bytes as document content, so the library hashes them rather
		// than taking them as a ready hash.
		TSAProperties properties = new TSAProperties("http://localhost:8318/tsa", null, file, false,
				"SHA-256", new TSAWithoutAuthentication());
		TSR tsr = new TimeStampObject(properties).stampObject().getResponseTSR();
		System.out.println("TSA: " + tsr.getTsaName());
		System.out.println("Time: " + tsr.getTimeStamp());
		System.out.println("Serial: " + tsr.getSerialNumber());
		System.out.println("Hash algorithm: " + tsr.getHashAlgorithm());

		ResponseTimeStamp verified = new TimeStampVerify(new TSAVerificationParameters(
				tsr.getTSRstampResponse(), Utilities.getBytesFromFile(args[0]), false)).verifyStamp();
		System.out.println("Verified: " + verified.isExito());
	}
}
