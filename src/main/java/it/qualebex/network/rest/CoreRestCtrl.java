/*
 * Sends form-field POST requests through a Volley queue made from the given context and hands each
 * reply body, parsed as a JSONObject, to a CoreResponseListener. A body that is not valid JSON
 * reaches the same listener's onError, wrapped in a VolleyError, as do the errors Volley itself
 * reports. Subclasses choose paths and fields and call post.
 */
package it.qualebex.network.rest;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Server calls over Volley: form fields POSTed to a path under the server address, answered in JSON. */
public class CoreRestCtrl {

    /**
     * post appends the path to this with no separator in between.
     */
    protected final String serverUrl;
    private final RequestQueue queue;

    public CoreRestCtrl(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
        this.queue = Volley.newRequestQueue(context);
    }

    protected void post(String path, final CoreResponseListener<? super JSONObject> listener, final Map<String, String> params) {
        queue.add(new StringRequest(Request.Method.POST, serverUrl + path, response -> {
            try {
                // A JSONException thrown here, by the parse or by the listener's own onSuccess, is
                // caught below and turned into onError.
                listener.onSuccess(new JSONObject(response));
            } catch (JSONException exception) {
                listener.onError(new VolleyError(exception.getMessage(), exception));
            }
        }, listener::onError) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }
}
