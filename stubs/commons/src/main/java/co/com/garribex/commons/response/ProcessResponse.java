/*
 * Stand-in for the maker's commons library (co.com.garribex.commons), which can't be had:
 * only what the Kronos parts call.
 */
package co.com.garribex.commons.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a process: whether it succeeded and the messages it left.
 */
public class ProcessResponse {

	private boolean exito;
	private List<MessageResponse> messageResponse = new ArrayList<MessageResponse>();

	public boolean isExito() {
		return exito;
	}

	public void setExito(boolean exito) {
		this.exito = exito;
	}

	public List<MessageResponse> getMessageResponse() {
		return messageResponse;
	}
}
