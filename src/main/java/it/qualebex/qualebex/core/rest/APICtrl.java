/*
 * Builds form-field maps and hands them to CoreRestCtrl.post. Most calls use fixed paths such as
 * signin, signup, user and user/delete, while check and start build their path from the caller's
 * flow. Most calls merge the common client fields with their own through fields; getGuestToken and
 * getUserData each send one field. signUpAndUpload uses a multipart upload request instead of the
 * Volley queue and reports to a RequestObserverDelegate.
 */
package it.qualebex.qualebex.core.rest;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import it.qualebex.network.rest.CoreResponseListener;
import it.qualebex.network.rest.CoreRestCtrl;
import it.qualebex.qualebex.R;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.json.JSONObject;

/**
 * The app's server calls: each sends the token, package name, SDK level, app version and device
 * id, then its own fields; a null one is left out.
 */
public class APICtrl extends CoreRestCtrl {

    /**
     * The server address comes from the server_url string resource.
     */
    public APICtrl(Context context) {
        super(context, context.getString(R.string.server_url));
    }

    /**
     * namesAndValues alternates name and value, so it must hold an even count; an odd one makes
     * pairs[i + 1] run past the end and throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> fields(String token, String packageName, String sdkVersion,
            String appVersion, String deviceId, String... namesAndValues) {
        Map<String, String> fields = new HashMap<>();
        String[] all = {"token", token, "package_name", packageName, "sdk_version", sdkVersion,
                "app_version", appVersion, "device_id", deviceId};
        // The common fields go in first and the call's own fields after them, so a repeated name
        // keeps the later value.
        for (String[] pairs : new String[][] {all, namesAndValues})
            for (int i = 0; i < pairs.length; i += 2)
                if (pairs[i + 1] != null)
                    fields.put(pairs[i], pairs[i + 1]);
        return fields;
    }

    public void getGuestToken(String deviceId, CoreResponseListener<? super JSONObject> listener) {
        // This call sends only device_id and no token, since the token is what it requests.
        post("guest/token", listener, Collections.singletonMap("device_id", deviceId));
    }

    public void check(String token, String flow, String packageName, String sdkVersion, String appVersion,
            String deviceId, String action, String fiscalCode, String value, String userType,
            CoreResponseListener<? super JSONObject> listener) {
        // The path is flow, a slash and action: flow "f" with action "check" posts to f/check.
        post(flow + "/" + action, listener, fields(token, packageName, sdkVersion, appVersion, deviceId,
                "fiscal_code", fiscalCode, "value", value, "user_type", userType));
    }

    public void start(String token, String flow, String packageName, String sdkVersion, String appVersion,
            String deviceId, String verificationType, String verificationToken,
            CoreResponseListener<? super JSONObject> listener) {
        // Unlike check, the last path segment here is always start.
        post(flow + "/start", listener, fields(token, packageName, sdkVersion, appVersion, deviceId,
                "verification_type", verificationType, "verification_token", verificationToken));
    }

    public void recoverPassword(String token, String packageName, String sdkVersion, String appVersion,
            String deviceId, String type, String value, String otherJob, String job,
            CoreResponseListener<? super JSONObject> listener) {
        post("password/recover", listener, fields(token, packageName, sdkVersion, appVersion, deviceId,
                "type", type, "value", value, "other_job", otherJob, "job", job));
    }

    public void signIn(String token, String packageName, String sdkVersion, String appVersion, String deviceId,
            String email, String password, String authType, CoreResponseListener<? super JSONObject> listener) {
        post("signin", listener, fields(token, packageName, sdkVersion, appVersion, deviceId,
                "email", email, "password", password, "auth_type", authType));
    }

    public void signUp(String token, String packageName, String sdkVersion, String appVersion, String deviceId,
            String firstName, String lastName, String businessName, String email, String password,
            String streetNumber, String city, String location, String province, String region, String msisdn,
            CoreResponseListener<? super JSONObject> listener) {
        post("signup", listener, fields(token, packageName, sdkVersion, appVersion, deviceId,
                "first_name", firstName, "last_name", lastName, "business_name", businessName, "email", email,
                "password", password, "street_number", streetNumber, "city", city, "location", location,
                "province", province, "region", region, "msisdn", msisdn));
    }

    /** The sign-up as a multipart upload: a value that names an existing file goes as that file. */
    public void signUpAndUpload(Context context, LifecycleOwner lifecycleOwner, String token, String packageName,
            String sdkVersion, String appVersion, String deviceId, HashMap<String, String> params,
            RequestObserverDelegate delegate) {
        // This goes to the same signup endpoint as signUp.
        MultipartUploadRequest request = new MultipartUploadRequest(context, serverUrl + "signup");
        // Only the common fields are built here; putAll then lets an entry in params replace a
        // common field with the same name.
        Map<String, String> fields = fields(token, packageName, sdkVersion, appVersion, deviceId);
        fields.putAll(params);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Each value is tried as a path. A value naming an existing regular file is uploaded
            // as that file under the field's name, and any other value is sent as text. A null
            // value in params makes new File throw NullPointerException.
            if (new File(field.getValue()).isFile())
                request.addFileToUpload(field.getValue(), field.getKey());
            else
                request.addParameter(field.getKey(), field.getValue());
        }
        // Starts the upload; its outcome reaches delegate, bound to lifecycleOwner.
        request.subscribe(context, lifecycleOwner, delegate);
    }

    public void getUserData(String token, CoreResponseListener<? super JSONObject> listener) {
        // Only the token is sent, without the common client fields.
        post("user", listener, Collections.singletonMap("token", token));
    }

    public void deleteUser(String token, String packageName, String sdkVersion, String appVersion, String deviceId,
            String deleteType, String value, String reason, CoreResponseListener<? super JSONObject> listener) {
        // The account to delete is named by type and value.
        post("user/delete", listener, fields(token, packageName, sdkVersion, appVersion, deviceId,
                "type", deleteType, "value", value, "reason", reason));
    }
}
