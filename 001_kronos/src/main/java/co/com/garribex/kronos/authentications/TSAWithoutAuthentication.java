/*
 * Implements TSAAuthentication with no fields, so a serialized instance carries no credentials,
 * and validate returns at once.
 */
package co.com.garribex.kronos.authentications;

import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.exception.KronosException;

import java.io.Serializable;

/**
 * Sin autenticación: la validación no exige ningún dato.
 */
public class TSAWithoutAuthentication implements TSAAuthentication, Serializable {

    private static final long serialVersionUID = -1743548635697972876L;

    @Override
    public void validate() throws KronosException {

    }

}
