/*
 * Stand-in for net.gotev.uploadservice, which no registry here serves: only what APICtrl calls.
 */
package net.gotev.uploadservice.observer.request;

import android.content.Context;

/**
 * Told on the main thread how an upload ended: success with the server's reply, or the error;
 * then completion.
 */
public interface RequestObserverDelegate {
    void onSuccess(Context context, String serverResponse);

    void onError(Context context, Throwable exception);

    void onCompleted(Context context);
}
