/*
 * Holds the URL, user, password, certificate serial and issuer used to sign through a remote
 * service, in public fields set by the constructor. validate checks them in a fixed order and
 * throws on the first null or empty one. isValid turns that check into a boolean.
 */
package co.com.garribex.kronos.authentications;

import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.exception.KronosException;

import java.io.Serializable;

public class TSACertiTokenAuthentication implements TSAAuthentication, Serializable {

    private static final long serialVersionUID = 1L;

    public String user;
    public String password;
    public String serialCertificate;
    public String issuer;
    public String url;

    public TSACertiTokenAuthentication(String url, String user, String password, String serialCertificate, String issuer) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.serialCertificate = serialCertificate;
        this.issuer = issuer;
    }

    @Override
    public void validate() throws KronosException {
        // The order is url, user, password, serial, issuer, so only the first missing value is
        // reported. Whitespace-only values pass, because only the exact empty string is rejected.
        if (this.url == null || "".equals(this.url))
            throw new KronosException("La url de firma para el request no puede estar vaci\u00c3\u00b3.");

        if (this.user == null || "".equals(this.user))
            throw new KronosException("El usuario de autenticaci\u00c3\u00b3n de TrustedX no puede estar vaci\u00c3\u00b3.");

        if (this.password == null || "".equals(this.password))
            throw new KronosException("La contrase\u00c3\u00b1a de autenticaci\u00c3\u00b3n de TrustedX no puede estar vaci\u00c3\u00b3.");

        if (this.serialCertificate == null || "".equals(this.serialCertificate))
            throw new KronosException("El serial del certificado de TrustedX no puede estar vaci\u00c3\u00b3.");

        if (this.issuer == null || "".equals(this.issuer))
            throw new KronosException("El emisor del certificado de TrustedX no puede estar vaci\u00c3\u00b3.");
    }

    /**
     * Returns false wherever validate would throw, so the caller does not learn which field
     * failed.
     */
    public boolean isValid() {
        try {
            this.validate();
            return true;
        } catch (KronosException re) {
            return false;
        }
    }

}
