/*
 * Stand-in for the maker's commons library (co.com.garribex.commons), which can't be had:
 * only what the Kronos parts call.
 */
package co.com.garribex.commons.response;

/**
 * A message of a process response: its code and its text.
 */
public class MessageResponse {

	private String codigo;
	private String mensaje;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
}
