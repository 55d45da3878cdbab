/*
 * Stand-in for the maker's commons library (co.com.garribex.commons), which can't be had:
 * only what the Kronos parts call.
 */
package co.com.garribex.commons.messages;

import java.util.ResourceBundle;

/**
 * Looks message texts up in a resource bundle.
 */
public class GetMessageFromResource {

	/**
	 * Text of <code>code</code> in the resource bundle named <code>resource</code>.
	 *
	 * @throws java.util.MissingResourceException if the bundle or the code is missing.
	 */
	public static String consultarMensajeRespuesta(String code, String resource) {
		return ResourceBundle.getBundle(resource).getString(code);
	}
}
