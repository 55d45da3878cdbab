package co.com.garribex.kronos.verify;

import co.com.garribex.kronos.exception.KronosException;

/**
 * Input parameters for verify a TSR
 */
public class TSAVerificationParameters {

	/**
	 * bytes of a valid TSR
	 */
	private byte[] bytesTSR;
	/**
	 * bytes of the stamped file
	 */
	private byte[] bytesStampedFile;
	/**
	 * false indicate that the bytes of file need to be hashed, true in case the
	 * bytes of file are hashed
	 */
	private boolean isHash;

	/**
	 * Stores the arrays as given, without copying them, and checks nothing. validate does the
	 * checks.
	 */
	public TSAVerificationParameters(byte[] bytesTSR, byte[] bytesStampedFile, boolean isHash) {
		this.bytesTSR = bytesTSR;
		this.bytesStampedFile = bytesStampedFile;
		this.isHash = isHash;
	}

	/**
	 * validation of the parameters
	 * 
	 * @throws KronosException
	 */
	public void validate() throws KronosException {
		// Null and zero-length input are rejected alike, each message starting with the T104 text.
		if (bytesTSR == null || bytesTSR.length == 0)
			throw new KronosException(
					KronosException.getMessage("T104") + " Los bytes de la estampa no pueden estar vacíos.");
		if (bytesStampedFile == null || bytesStampedFile.length == 0)
			throw new KronosException(
					KronosException.getMessage("T104") + " Los bytes del archivo estampado no pueden estar vacíos.");
	}

	public byte[] getBytesTSR() {
		return bytesTSR;
	}

	public void setBytesTSR(byte[] bytesTSR) {
		this.bytesTSR = bytesTSR;
	}

	public byte[] getBytesStampedFile() {
		return bytesStampedFile;
	}

	public void setBytesStampedFile(byte[] bytesStampedFile) {
		this.bytesStampedFile = bytesStampedFile;
	}

	public boolean isHash() {
		return isHash;
	}

	/**
	 * When true, bytesStampedFile must already be the digest, made with the algorithm recorded in
	 * the token.
	 */
	public void setHash(boolean isHash) {
		this.isHash = isHash;
	}

}
