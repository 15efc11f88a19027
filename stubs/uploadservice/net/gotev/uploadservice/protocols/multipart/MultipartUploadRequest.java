/*
 * Stand-in for net.gotev.uploadservice, which no registry here serves: only what APICtrl calls.
 */
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

/**
 * Sends its fields and files as multipart/form-data by POST to its URL, off the main thread.
 */
public class MultipartUploadRequest {

    private final String serverUrl;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName) {
        files.put(parameterName, new File(filePath));
        return this;
    }

    public void subscribe(final Context context, LifecycleOwner lifecycleOwner, final RequestObserverDelegate delegate) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String reply = upload();
                main.post(() -> delegate.onSuccess(context, reply));
            } catch (IOException exception) {
                main.post(() -> delegate.onError(context, exception));
            }
            main.post(() -> delegate.onCompleted(context));
        }).start();
    }

    private String upload() throws IOException {
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter.getKey()
                        + "\"\r\n\r\n" + parameter.getValue() + "\r\n");
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + file.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                Files.copy(file.getValue().toPath(), out);
                write(out, "\r\n");
            }
            write(out, "--" + boundary + "--\r\n");
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2)
            throw new IOException("HTTP " + status);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
