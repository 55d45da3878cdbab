package co.com.garribex.kronos;

/**
 * Exception common to all the timestamp and verification methods.
 */
public class TimeStampException extends Exception {

	/**
	 * The only extra state is the prefixed message string, so the serialized form stays compatible
	 * as long as this field layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String message;
	
	/**
	 * Build a exception wit a customized message.
	 * @param message the message.
	 */
	public TimeStampException(String message) {
		// The message is not passed to super, so getCause stays null and Throwable's own message
		// is null. Only the getMessage override below carries the text, for example "Kronos.
		// Invalid algorithm: X".
		super();
		this.message = "Kronos. ";
		this.message += message;
	}

	/**
	 * Gets the message of the exception.
	 * 
	 * @return the message of the exception.
	 */
	@Override
	public String getMessage() {
		return message;
	}
	
}
