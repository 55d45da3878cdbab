package co.com.garribex.kronos.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Static helpers for keystores, file bytes and the es_CO config bundle.
 */
public class Utilities {
	
	public static final String URL_MS_SIGN = "URL_MS_SIGN";

	
	
	/**
	 * Returns key store by reading the certificate and its password
	 * 
	 * @param certificateBytes
	 *            bytes of certificate to read
	 * @param password
	 *            certificate password
	 * @param instancia
	 *            key store type
	 * @return keyStore
	 * @throws Exception
	 */
	public static KeyStore getKeyStore(byte[] certificateBytes, String password, String instancia) throws Exception {

		try {
			// This runs on every call. Java ignores a provider already installed, so BouncyCastle
			// is registered only once. It lets instancia name keystore types that only
			// BouncyCastle provides.
			Security.addProvider(new BouncyCastleProvider());
			KeyStore ks = KeyStore.getInstance(instancia);

			ByteArrayInputStream certificate = new ByteArrayInputStream(certificateBytes);
			
			// A null password throws NullPointerException, which is not wrapped. A wrong password
			// usually comes back as IOException and so gets the decoding message.
			ks.load(certificate, password.toCharArray());

			
			return ks;
		} catch (KeyStoreException e) {
			throw new Exception("Problemas al verificar el certificado con Keystore.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new Exception("Problemas al leer el certificado.", e);
		} catch (CertificateException e) {
			throw new Exception("Problemas al leer la informaci\u00ef\u00bf\u00bdn el certificado.", e);
		} catch (IOException e) {
			throw new Exception("Problemas al decodificar el certificado con la contrase\u00ef\u00bf\u00bda.", e);
		} 
	}
	
	/** Transform a file in byte array
	 * @param path path to read file.
	 * @return byte array of the file.
	 * @throws Exception when the file is too large or can't be read completely
	 * @throws IOException when the file can't be opened or read.  */
	public static byte[] getBytesFromFile(String path) throws Exception, IOException {
		File file2process = new File(path);
		try (InputStream is = new FileInputStream(file2process)) {
			long length = file2process.length();
			// A byte array index is an int, so larger files cannot be held.
			if (length > Integer.MAX_VALUE) {
				throw new Exception("El archivo es muy grande. ");
			}
			byte[] bytes = new byte[(int) length];
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked. Loop until the array is full or end of
			// stream (-1).
			while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}
			// The stream ended early, for example because the file shrank after its length was
			// taken.
			if (offset < bytes.length) {
				throw new Exception("No se pudo leer completo el archivo " + path);
			}
			return bytes;
		}
	}
	
	/** Write a byte array in specified file
	 * @param path file path
	 * @param bytes byte array to write
	 * @throws IOException */
	public static void saveBytesToFile(String path, byte[] bytes) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(path)) {
			fos.write(bytes);
		}
	}
	
	public static String getProperty(String codigo){

		String respuesta = "";
		// The bundle locale is fixed. An unknown codigo makes getString throw
		// MissingResourceException.
		Locale locale = new Locale("es", "CO");
		ResourceBundle config = ResourceBundle
				.getBundle(
						"co.com.garribex.kronos.infraestructure.configuration.config",
						locale);
		respuesta = config.getString(codigo);

		return respuesta;
	}

}
