package co.com.garribex.kronos;

import co.com.garribex.kronos.exception.KronosException;

import java.io.Serializable;

/**
 * POJO que encapsula todas las propiedades asociadas con una solicitud de TSA.
 *
 */
public class TSAProperties implements Serializable {
	private static final long serialVersionUID = -6379993678600096427L;
	/**
	 * URL de la TSA
	 */
	private String URL;
	/**
	 * OID de Politica
	 */
	private String policyOID;
	/**
	 * Bytes o hash del documento a estampar
	 */
	private byte[] bytesToStamp;
	/**
	 * True si los bytes son el hash del documento a estampar, False de lo contrario.
	 */
	private boolean isHash;
	/**
	 * Tipo de autenticacion contra la TSA
	 */
	private TSAAuthentication authentication;

	/**
	 * Algoritmo que se usara para calcular el hash
	 * de los bytes que se enviaran a estampar.
	 * Por defecto se usa SHA-1.
	 */
	private String TSAAlgorithm;

	/**
	 * Used when the content is at hand. A null or empty hashAlgorithm falls back to SHA-1. With
	 * isHash true, the bytes must already be a digest made with that algorithm, because its OID is
	 * declared in the request.
	 */
	public TSAProperties(String URL, String policyOID, byte[] bytesToStamp,
			boolean isHash, String hashAlgorithm, TSAAuthentication authentication) {
		this.authentication = authentication;
		this.bytesToStamp = bytesToStamp;
		this.isHash = isHash;
		this.policyOID = policyOID;
		this.URL = URL;
		if (hashAlgorithm != null && !hashAlgorithm.isEmpty())
			this.TSAAlgorithm = hashAlgorithm;
		else
			this.TSAAlgorithm = "SHA-1";
	}

	/**
	 * Leaves bytesToStamp null, so validate fails until setBytesToStamp is called.
	 */
	public TSAProperties(String URL, String policyOID, String TSAAlgorithm, TSAAuthentication authentication) {
		this.authentication = authentication;
		this.policyOID = policyOID;
		this.URL = URL;
		if (TSAAlgorithm != null && !TSAAlgorithm.isEmpty())
			this.TSAAlgorithm = TSAAlgorithm;
		else
			this.TSAAlgorithm = "SHA-1";
	}

	/**
	 * 
	 * Valida todos los datos pasados en el constructor
	 *
	 * @throws KronosException Si alguna de las propiedades no es correcta
	 */
	public void validate() throws KronosException {
		// The authentication is checked first so the call at the end cannot hit null.
		if (authentication == null)
			throw new KronosException(KronosException.getMessage("T103") +
					" El tipo de autenticacion TSAAthentication no puede ser nulo.");

		if (bytesToStamp == null || bytesToStamp.length == 0)
			throw new KronosException(KronosException.getMessage("T103") +
					" Los bytes a estampar no pueden estar vac\u00edos.");

		if (URL == null || URL.isEmpty())
			throw new KronosException(KronosException.getMessage("T103") +
					" La URL de la TSA no puede estar vac\u00eda");

		// Runs only after the local fields passed; policyOID is optional and never checked.
		authentication.validate();
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String uRL) {
		URL = uRL;
	}

	public String getPolicyOID() {
		return policyOID;
	}

	public void setPolicyOID(String policyOID) {
		this.policyOID = policyOID;
	}

	public byte[] getBytesToStamp() {
		return bytesToStamp;
	}

	/**
	 * Content and hash flag are set together so they cannot disagree.
	 */
	public void setBytesToStamp(byte[] bytesToStamp, boolean isHash) {
		this.bytesToStamp = bytesToStamp;
		this.isHash = isHash;
	}

	public boolean isHash() {
		return isHash;
	}

	public void setHash(boolean isHash) {
		this.isHash = isHash;
	}

	public TSAAuthentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(TSAAuthentication authentication) {
		this.authentication = authentication;
	}

	public String getTSAAlgorithm() {
		return TSAAlgorithm;
	}

	public void setTSAAlgorithm(String TSAAlgorithm) {
		this.TSAAlgorithm = TSAAlgorithm;
	}
}
