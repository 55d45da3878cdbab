/*
 * A checked exception that carries only a message. Its static helpers turn a message code into
 * text from the "timestamp" resource and render any throwable's stack trace as a String.
 */
package co.com.garribex.kronos.exception;

import co.com.garribex.commons.messages.GetMessageFromResource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.MissingResourceException;

public class KronosException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the stack trace of the given throwable as String.
     */
    public static String getStackTrace(Throwable aThrowable) {
        // The trace is printed into an in-memory StringWriter and returned as text, so nothing is
        // written to standard error.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        return result.toString();
    }

    public KronosException(String texto) {
        super(texto);
    }

    /**
     * If the lookup throws NullPointerException or MissingResourceException, this returns a
     * fallback text ending with the code, such as "T102", instead of throwing.
     */
    public static String getMessage(final String codigo) {
        try {
            return GetMessageFromResource.consultarMensajeRespuesta(codigo, "timestamp");
        } catch (final NullPointerException error) {
            return "No se puede cargar el archivo de configuraciOn de errores (NullPointerException) : " + codigo;
        } catch (final MissingResourceException error) {
            return "No se puede cargar el archivo de configuraciOn de errores (MissingResourceException) : " + codigo;
        }
    }
}
