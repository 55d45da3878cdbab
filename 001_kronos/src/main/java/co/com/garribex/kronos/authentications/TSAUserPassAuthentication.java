/*
 * Holds a user name and password for a TSA. The constructor stores both as given, and validate
 * throws only when one of them is null or empty, adding a Spanish detail after the T101 text.
 */
package co.com.garribex.kronos.authentications;

import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.exception.KronosException;

import java.io.Serializable;

/**
 * Usuario y contraseña para la autenticación HTTP Basic ante la TSA.
 */
public class TSAUserPassAuthentication implements TSAAuthentication, Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    private String password;

    public TSAUserPassAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void validate() throws KronosException {
        // The user is checked first, so when both fields are empty only the user message is
        // reported.
        if (this.username == null || this.username.isEmpty())
            throw new KronosException(KronosException.getMessage("T101") + " El usuario no puede estar vac\u00edo.");

        if (this.password == null || this.password.isEmpty())
            throw new KronosException(KronosException.getMessage("T101") + " La contrase\u00f1a no puede estar vac\u00eda.");
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }
}
