package co.com.garribex.kronos;

import co.com.garribex.kronos.exception.KronosException;

/**
 * Todas las autenticaciones para la estampación deben implementar
 * esta interfaz
 *
 */
public interface TSAAuthentication {

	/**
	 * Implementations throw KronosException when their credentials are incomplete.
	 */
	void validate() throws KronosException;

}
