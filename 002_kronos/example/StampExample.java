import co.com.garribex.kronos.TimeStampProvider;
import co.com.garribex.kronos.TimeStampProviderFactory;
import co.com.garribex.kronos.asn1.TSR;
import co.com.garribex.kronos.util.FileOperator;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Stamps the file named on the command line at the TSA stand-in (stubs/tsa), stores the response
 * next to it (file.tsr) and verifies it against the file.
 */
public class StampExample {

	public static void main(String[] args) throws Exception {
		TimeStampProvider provider = TimeStampProviderFactory.createInstance(
				new HashMap<String, Object>(), "http://localhost:8318/tsa", "SHA-256", null, null);
		Map<String, Object> options = new HashMap<String, Object>();
		// The response carries this nonce back.
		options.put("nonce", BigInteger.valueOf(System.currentTimeMillis()));
		options.put("certReq", true);
		byte[] file = new FileOperator().readFileToByteArray(args[0]);
		// false sends the request unsigned.
		TSR tsr = provider.generateAndSendStampRequest(file, options, false);
		tsr.printResponse();
		tsr.storeToFile(args[0] + ".tsr");
		System.out.println("Stored: " + args[0] + ".tsr");
		// 0 means the stamp matches the file.
		System.out.println("Verification code: " + provider.verifyFileStamp(args[0], tsr, null));
	}
}
