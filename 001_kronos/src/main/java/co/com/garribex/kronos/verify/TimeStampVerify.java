package co.com.garribex.kronos.verify;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.response.ResponseTimeStamp;
import co.com.garribex.kronos.response.TSR;
import co.com.garribex.kronos.utils.TimeStampConstants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;

/**
 * This class verifies a TSR using: A TSR A file A boolean
 */
public class TimeStampVerify {

	/**
	 * TSA verification parameters
	 */
	private TSAVerificationParameters parameters;

	public TimeStampVerify(TSAVerificationParameters parameters) throws KronosException {
		// Validates before assigning, so the object never holds rejected parameters.
		parameters.validate();
		this.parameters = parameters;
	}

	/**
	 * verifies a TSR according its parameters, check: a) The failure info and
	 * status of the response, b) That the hash of the stamp and the file are
	 * equal, c) That the TSA certificate was valid at the time of the stamp
	 * 
	 * @throws KronosException
	 */
	public ResponseTimeStamp verifyStamp() throws KronosException {
		ResponseTimeStamp responseTS = new ResponseTimeStamp();
		TSR tsr = new TSR(parameters.getBytesTSR());
		// variable to read the status of the timestamp
		PKIFailureInfo failure = tsr.getTSRresponseBC().getFailInfo();
		// No failure info counts as no failure bits. Any set bit returns failure before the status
		// is read.
		int value = (failure == null) ? 0 : failure.intValue();
		if (value != 0) {
			// incorrect status
			responseTS.setExito(false);
			MessageResponse message = new MessageResponse();
			message.setCodigo("T002");
			// The key is "T110" plus the decimal mask, so a mask of 12 looks up "T11012". Each
			// distinct combination needs its own resource entry.
			message.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("T110" + value, "timestamp"));
			responseTS.getMessageResponse().add(message);
			return responseTS;
		} else {
			// Granted or Granted with mods
			int stampStatus = tsr.getTSRresponseBC().getStatus();
			// Reached only with no failure bits. Only GRANTED (0) and GRANTED_WITH_MODS (1) go on
			// to the hash check.
			if (stampStatus != TimeStampConstants.GRANTED && stampStatus != TimeStampConstants.GRANTED_WITH_MODS) {
				responseTS.setExito(false);
				MessageResponse message = new MessageResponse();
				message.setCodigo("T003");
				message.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("T120", "timestamp"));
				responseTS.getMessageResponse().add(message);
				return responseTS;
			}
		}
		// hash the bytes in case they are not
		if (!parameters.isHash()) {
			// take the algorithm if the stamp is not hashed
			MessageDigest digest = null;
			try {
				// The digest uses the token's own algorithm. An unsupported OID throws the T105
				// KronosException from getAlgorithm, not T112.
				digest = MessageDigest.getInstance(TimeStampConstants.getAlgorithm(tsr.getHashAlgorithmOid()));
			} catch (NoSuchAlgorithmException e) {
				throw new KronosException(KronosException.getMessage("T112"));
			}
			byte[] bytesHashed = digest.digest(parameters.getBytesStampedFile());
			// This changes the shared parameters: the file bytes are replaced by their digest and
			// isHash is set, so a second verifyStamp call does not hash again.
			parameters.setBytesStampedFile(bytesHashed);
			parameters.setHash(true);
		}
		// verify the message imprint
		if (!Arrays.equals(tsr.getHashedMsg(), parameters.getBytesStampedFile())) {
			responseTS.setExito(false);
			MessageResponse message = new MessageResponse();
			message.setCodigo("T001");
			message.setMensaje("Los hash de la estampa y el documento a verificar no coinciden.");
			responseTS.getMessageResponse().add(message);
			return responseTS;
		}
		// For the certificate
		try {
			// Validity is checked at the stamp's time, not the current time.
			tsr.getTsaCertificate().checkValidity(tsr.getTimeStamp());
		} catch (CertificateExpiredException e) {
			responseTS.setExito(false);
			MessageResponse message = new MessageResponse();
			message.setCodigo("T003");
			message.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("T122", "timestamp"));
			responseTS.getMessageResponse().add(message);
			return responseTS;
		} catch (CertificateNotYetValidException e) {
			// Unlike an expired certificate, which returns a failure response, a not-yet-valid one
			// throws.
			throw new KronosException(KronosException.getMessage("T123"));
		}
		
		// add the tsr response and the status of the signature
		responseTS.setResponseTSR(tsr);
		responseTS.setExito(true);
		return responseTS;
	}

}
