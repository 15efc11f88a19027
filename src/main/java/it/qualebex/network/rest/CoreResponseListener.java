package it.qualebex.network.rest;

import com.android.volley.VolleyError;

import org.json.JSONException;

/**
 * A JSONException thrown by onSuccess is handed to onError.
 */
public interface CoreResponseListener<T> {
    void onSuccess(T result) throws JSONException;

    void onError(VolleyError error);
}
