package co.com.garribex.kronos.response;

import co.com.garribex.commons.response.ProcessResponse;

/**
 * Wraps the parsed TSR in the common process response; responseTSR stays null until set.
 */
public class ResponseTimeStamp extends ProcessResponse {

    // Variables que contienen los datos del resultado del servicio TSR.
    private TSR responseTSR;

    // Constructor, Getters y Setters.
    public ResponseTimeStamp() {
        super();
    }

    public TSR getResponseTSR() {
        return this.responseTSR;
    }

    public void setResponseTSR(TSR responseTSR) {
        this.responseTSR = responseTSR;
    }
}
