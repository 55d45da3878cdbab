/*
 * Supplies TSA credentials from a certificate, either as raw PKCS12 bytes with a password or as an
 * already loaded X509Certificate and private key. The constructor used fixes the mode in
 * typeAuthentication. validate checks that mode's inputs, and in the raw mode it also opens the
 * keystore and fills certificate and key from it. In that mode getCertificate and getKey therefore
 * return null until validate has succeeded. Failures surface as KronosException with text looked
 * up by message code.
 */
package co.com.garribex.kronos.authentications;

import co.com.garribex.kronos.TSAAuthentication;
import co.com.garribex.kronos.exception.KronosException;
import co.com.garribex.kronos.utils.Utilities;

import java.io.Serializable;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

public class TSACertAuthentication implements TSAAuthentication, Serializable {

    private static final long serialVersionUID = -8539927107580540772L;
	
	/** Especifica si para la autenticación se tiene el certificado y password en crudo (1) o el x509Certificate y Key (2) */
    private int typeAuthentication;
    
    private byte[] certificateBytes;
    private String passwordCertificate;
    private X509Certificate certificate;
    private PrivateKey key;
    

    /**
     * Raw mode: certificate and key stay null here and are only derived later, inside validate.
     */
    public TSACertAuthentication(byte[] certificateBytes, String passwordCertificate) {
    	typeAuthentication = 1;
        this.certificateBytes = certificateBytes;
        this.passwordCertificate = passwordCertificate;
    }
    
    /**
     * Loaded mode: no keystore is opened, and validate only checks that both arguments are
     * non-null.
     */
    public TSACertAuthentication(X509Certificate certificate, PrivateKey key) {
    	typeAuthentication = 2;
    	this.certificate = certificate;
    	this.key = key;
    }

	@Override
    public void validate() throws KronosException {
    	
    	if(typeAuthentication == 1) {
    		
    		// Null or zero-length bytes and a null or empty password are all rejected with code
    		// T101 before any parsing is tried.
    		if (this.certificateBytes == null || this.certificateBytes.length == 0 || this.passwordCertificate == null || this.passwordCertificate.isEmpty())
                throw new KronosException(KronosException.getMessage("T101"));
    		
    		KeyStore ks = null;
    		try {
    			// Any exception while loading the bytes as a PKCS12 store is reported as T102,
    			// without the cause attached.
    			ks = Utilities.getKeyStore(certificateBytes, passwordCertificate, "PKCS12"); 		
    		} catch (Exception e) {
    			throw new KronosException(KronosException.getMessage("T102"));
    		}
    		
    		try {
    			// Only the first alias is read, so a store with several entries yields whichever
    			// entry the enumeration returns first. The same password opens the store and
    			// recovers the key.
    			String alias = ks.aliases().nextElement();
    			certificate = (X509Certificate) ks.getCertificate(alias);
    			key = (PrivateKey) ks.getKey(alias, passwordCertificate.toCharArray());
    		} catch (KeyStoreException e) {
    			throw new KronosException(KronosException.getMessage("T102") + " Error al tratar de acceder al certificado X509Certificate.");
    		} catch (UnrecoverableKeyException ue) {
    			throw new KronosException(KronosException.getMessage("T102") + " Error al tratar de acceder a la llave privada del certificado.");
    		} catch (NoSuchAlgorithmException nse) {
    			throw new KronosException(KronosException.getMessage("T102") + " Error al tratar de acceder a la llave privada del certificado.");
    		}
    		
    	} else if(typeAuthentication == 2) {
    		
    		// The certificate is checked before the key, so when both are null the message names
    		// the certificate.
    		if(certificate == null) {
        		throw new KronosException(KronosException.getMessage("T102") + " el X509Certificate no puede ser nulo.");
        	} else {
        		if(key == null) {
        			throw new KronosException(KronosException.getMessage("T102") + " la llave privada no puede ser nula.");
        		}
        	}
    		
    	}
    	
    	
    }

    /**
     * The setters leave typeAuthentication unchanged. New bytes or password only take effect when
     * validate runs again in raw mode, and that run overwrites anything given to setCertificate.
     */
    public byte[] getCertificateBytes() {
        return this.certificateBytes;
    }

    public void setCertificateBytes(byte[] certificateBytes) {
        this.certificateBytes = certificateBytes;
    }

    public String getPasswordCertificate() {
        return this.passwordCertificate;
    }

    public void setPasswordCertificate(String passwordCertificate) {
        this.passwordCertificate = passwordCertificate;
    }

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public PrivateKey getKey() {
		return key;
	}

	
	
}
