package it.qualebex.network;

import it.qualebex.network.rest.CoreRestCtrl;
import it.qualebex.network.uielements.VolleyUi;

/**
 * A controller of a screen, with the server calls it makes in rest.
 */
public class CoreController {

    /**
     * A parsed answer: the result, or an error message for the user.
     */
    public interface ParsedResponse<T> {
        void onSuccess(T result);

        void onError(String error);
    }

    protected CoreRestCtrl rest;
    private final VolleyUi view;

    public CoreController(VolleyUi view) {
        this.view = view;
    }

    public VolleyUi getView() {
        return view;
    }
}
