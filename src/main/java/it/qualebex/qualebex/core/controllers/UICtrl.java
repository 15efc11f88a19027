/*
 * Builds the app's REST controller from the screen's context and keeps one GuestSessionCtrl per
 * controller. getToken with a callback sends this install's device id to the server, stores the
 * returned guest token in the session, then passes it on. The no-argument getToken returns that
 * stored value, which is null until the first success.
 */
package it.qualebex.qualebex.core.controllers;

import it.qualebex.network.CoreController;
import it.qualebex.network.rest.CoreDefaultErrorResponseListener;
import it.qualebex.network.uielements.VolleyUi;
import it.qualebex.qualebex.core.rest.APICtrl;

import org.json.JSONException;
import org.json.JSONObject;

/** A controller that talks to the app's server within a guest session. */
public class UICtrl extends CoreController {

    private final GuestSessionCtrl session = new GuestSessionCtrl();

    public UICtrl(VolleyUi view) {
        super(view);
        // The callback form of getToken casts rest to APICtrl, so it relies on this assignment.
        rest = new APICtrl(view.getContext());
    }

    public String getToken() {
        return session.token;
    }

    /** Asks the server for a fresh guest token and holds it before answering. */
    public void getToken(final ParsedResponse<String> response) {
        ((APICtrl) rest).getGuestToken(GuestSessionCtrl.getDeviceId(getView().getContext()),
                new CoreDefaultErrorResponseListener(response) {
                    @Override
                    public void onSuccess(Object result) throws JSONException {
                        // A reply without response.token throws JSONException; CoreRestCtrl.post
                        // catches it and calls onError, which CoreDefaultErrorResponseListener
                        // passes to response as the message, and the stored token stays as it was.
                        session.token = ((JSONObject) result).getJSONObject("response").getString("token");
                        response.onSuccess(session.token);
                    }
                });
    }

    public GuestSessionCtrl getSession() {
        return session;
    }
}
