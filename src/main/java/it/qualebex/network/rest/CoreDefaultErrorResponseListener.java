package it.qualebex.network.rest;

import com.android.volley.VolleyError;

import it.qualebex.network.CoreController;

/**
 * Answers the ParsedResponse it is built with; by default an error goes to it as its message.
 */
public abstract class CoreDefaultErrorResponseListener implements CoreResponseListener<Object> {

    public final CoreController.ParsedResponse parsedResponse;

    public CoreDefaultErrorResponseListener(CoreController.ParsedResponse parsedResponse) {
        this.parsedResponse = parsedResponse;
    }

    @Override
    public void onError(VolleyError error) {
        parsedResponse.onError(error.getMessage());
    }
}
