/*
 * Stand-in for net.gotev.uploadservice, which no registry here serves: only what APICtrl calls.
 */
package net.gotev.uploadservice.protocols.multipart;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

/**
 * Sends its fields and files as multipart/form-data by POST to its URL, off the main thread.
 */
public class MultipartUploadRequest {

    private static final String BOUNDARY = "part-boundary-7c1e";
    private final String serverUrl;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /**
     * This stub ignores the context and keeps only the URL, unlike the library, whose request uses
     * the context to start the upload.
     */
    public MultipartUploadRequest(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        return part("name=\"" + name + "\"", value.getBytes(UTF_8));
    }

    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName) {
        try {
            return part("name=\"" + parameterName + "\"; filename=\"" + Paths.get(filePath).getFileName() + "\"",
                    Files.readAllBytes(Paths.get(filePath)));
        } catch (IOException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    private MultipartUploadRequest part(String disposition, byte[] content) {
        body.writeBytes(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n")
                .getBytes(UTF_8));
        body.writeBytes(content);
        body.writeBytes("\r\n".getBytes(UTF_8));
        return this;
    }

    /**
     * This stub ignores lifecycleOwner, so the delegate is still called after the owner is
     * destroyed, unlike the library, which stops observing when the owner is destroyed.
     */
    public void subscribe(final Context context, LifecycleOwner lifecycleOwner, final RequestObserverDelegate delegate) {
        body.writeBytes(("--" + BOUNDARY + "--\r\n").getBytes(UTF_8));
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                body.writeTo(connection.getOutputStream());
                // An HTTP error status throws here.
                String reply = new String(connection.getInputStream().readAllBytes(), UTF_8);
                main.post(() -> delegate.onSuccess(context, reply));
            } catch (IOException exception) {
                main.post(() -> delegate.onError(context, exception));
            }
            main.post(() -> delegate.onCompleted(context));
        }).start();
    }
}
