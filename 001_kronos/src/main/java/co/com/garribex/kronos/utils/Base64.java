package co.com.garribex.kronos.utils;

/**
 * Codificacion Base64, delegada en <code>java.util.Base64</code>.
 */
public class Base64 {

	/**
	 * Codifica los bytes en Base64.
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodifica un texto en Base64; admite saltos de linea, como los de una respuesta
	 * enviada con <code>Content-Encoding: base64</code>.
	 */
	public static byte[] decode(String s) {
		// The MIME decoder also skips any other character outside the Base64 alphabet.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
