package co.com.garribex.kronos;

/**
 * TimeStamp Extension of tsm.
 */
public class TimeStampExtension {

	private String OID;
	private boolean critical;
	private byte[] value;
	
	/**
	 * Constructor 
	 * @param OID
	 * @param critical
	 * @param value
	 */
	public TimeStampExtension(String OID,boolean critical, byte[] value ){
		// The value array is stored as given and returned as is by the getter, so changes made by
		// the caller to that array show through this extension.
		this.OID = OID;
		this.critical = critical;
		this.value = value;
	}
	
	/***
	 * getExtentionValue
	 * @return byte[]
	 */
	public byte[] getExtensionValue(){
		return value;
	}
	
	/***
	 * getExtentionOID
	 * @return String 
	 */
	public String getExtensionOID(){
		return OID;
	}
	
	/***
	 * getIsACriticalExtension
	 * @return boolean
	 */
	public boolean getIsACriticalExtension(){
		return critical;
	}
}
