/*
 * Wraps account requests on APICtrl for a view: sign-in, sign-up, verification checks, password
 * recovery, deletion and profile fetch. Nearly every request also carries the package name, SDK
 * level, a fixed version string and the device ID. Answers arrive through listeners, which unpack
 * the server's "success", "response", "code" and "description" fields. After a sign-in a second
 * request fetches the profile with the returned token, and that profile becomes the session user
 * before the caller is told. Sign-up and recovery first obtain a token through getToken with a
 * callback; the other calls pass getToken() directly.
 */
package it.qualebex.qualebex.dataControllers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;

import it.qualebex.qualebex.R;
import it.qualebex.qualebex.core.controllers.GuestSessionCtrl;
import it.qualebex.qualebex.core.controllers.UICtrl;
import it.qualebex.qualebex.core.rest.APICtrl;
import it.qualebex.qualebex.dataModels.UserModel;
import it.qualebex.qualebex.ui.activities.SignActivity;
import it.qualebex.network.CoreController;
import it.qualebex.network.rest.CoreDefaultErrorResponseListener;
import it.qualebex.network.rest.CoreResponseListener;
import it.qualebex.network.uielements.VolleyUi;

import java.util.HashMap;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class UserController extends UICtrl {

    /**
     * Status codes from the server; signInWithEmailAndPassword compares the response "code" to
     * USER_NOT_REGISTERED ignoring case and then reports this constant.
     */
    public static String USER_NOT_REGISTERED = "USER_NOT_REGISTERED";
    public static String USER_ALREADY_REGISTERED = "USER_ALREADY_REGISTERED";
    public static String USER_ALREADY_REGISTERED_BY_OAUTH = "USER_ALREADY_REGISTERED_BY_OAUTH";
    public static String INVALID_FIELDS = "INVALID_FIELDS";

    /**
     * The platform API level as text, sent with the requests that carry device details.
     */
    public final String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
    public final Context context;

    /**
     * Each constant carries the path word that check and start pass on: AUTH gives "authenticate",
     * RECOVER gives "recover".
     */
    public enum EndPoint {
        AUTH("authenticate"), RECOVER("recover");
        private final String value;

        EndPoint(final String value) {
            this.value = value;
        }

        public static String getEndPointValue(EndPoint endPoint) {
            return endPoint.value;
        }
    }

    /**
     * The view's context is kept for device ID lookups; error strings are read through getView()
     * instead.
     */
    public UserController(@NonNull VolleyUi view) {
        super(view);
        this.context = view.getContext();
    }

    /**
     * Sends the literal "check" with the fiscal code, value and user type; the listener receives
     * the raw JSON answer unparsed.
     */
    public void check(@NonNull final String fiscalCode,
                      @NonNull final EndPoint endPoint,
                      @NonNull final String value,
                      final String userType,
                      final CoreResponseListener<JSONObject> responseListener) {

        // The device ID is looked up on each call rather than cached.
        final String deviceID = GuestSessionCtrl.getDeviceId(context);
        ((APICtrl) rest).check(getToken(), EndPoint.getEndPointValue(endPoint),
                "com.example.localpaper",
                sdkVersion, "7.0.5", deviceID, "check", fiscalCode,
                value, userType, responseListener);
    }

    public void checkUserAddress(final CoreResponseListener<UserModel> responseListener) {
        // When no one is logged in, nothing is requested and the listener is never called.
        if (!getSession().isLoggedIn()) return;

        final UserModel user = getSession().getUser();
        // The session user's own token and type are reused, and UserDataCallback turns the parsed
        // result back into listener calls.
        getUserData(user.getToken(), user.getType(), new UserDataCallback(responseListener));
    }

    /**
     * Success needs "success" true in the answer; the callback then receives the current session
     * user, which this method leaves unchanged.
     */
    public void deleteUser(@NonNull String deleteType, @NonNull String value,
                           @NonNull String reason, final CoreController.ParsedResponse<UserModel> response) {
        final String deviceId = GuestSessionCtrl.getDeviceId(context);

        ((APICtrl) rest).deleteUser(getToken(), "com.example.localpaper", sdkVersion, "7.0.5",
                deviceId, deleteType, value, reason, new CoreDefaultErrorResponseListener(response) {
                    @Override
                    public void onSuccess(Object result) {
                        // The cast assumes the answer is a JSONObject; anything else throws
                        // ClassCastException.
                        final JSONObject resultObj = (JSONObject) result;
                        if (resultObj.optBoolean("success")) {
                            response.onSuccess(getSession().getUser());
                        } else {
                            // Falls back to the error_loading string when the server sends no
                            // "description".
                            response.onError(resultObj.optString("description", getView().getContext().getString(R.string.error_loading)));
                        }
                    }
                });
    }

    /**
     * Maps the screen's sign-up type to the server's type string, for example GOOGLE gives
     * "oauth_google"; any other value gives "".
     */
    public String getSignUpType(SignActivity.SignUpType signUpType) {
        switch (signUpType) {
            case EMAIL:
                return "e_mail";
            case MSISDN:
                return "msisdn";
            case FACEBOOK:
                return "oauth_facebook";
            case GOOGLE:
                return "oauth_google";
            default:
                return "";
        }
    }

    /**
     * Fetches the profile and writes the token and type it was fetched with into the "response"
     * object before parsing, so the resulting UserModel carries them.
     */
    public void getUserData(@NonNull final String token, @NonNull final String type, final CoreController.ParsedResponse<UserModel> userResponseListener) {
        ((APICtrl) rest).getUserData(token, new CoreResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // Without a "response" object the listener gets the generic server error.
                JSONObject response = result.optJSONObject("response");
                if (response != null) {
                    try {
                        response.put("token", token);
                        response.put("type", type);
                    } catch (JSONException exception) {
                        // A failed put is only logged under UserDataLogger's name, and the model
                        // is still built from the object as it stands.
                        Log.d(UserDataLogger.class.getSimpleName(), String.format("Failed to update user session %s", exception.getLocalizedMessage()));
                    }
                    userResponseListener.onSuccess(UserModel.fromJson(response.toString()));
                } else {
                    // A missing "response" and a network failure (below) both reach the listener
                    // as the same server_error text, so the VolleyError detail is dropped.
                    userResponseListener.onError(getView().getContext().getString(R.string.server_error));
                }
            }

            @Override
            public void onError(VolleyError error) {
                userResponseListener.onError(getView().getContext().getString(R.string.server_error));
            }
        });
    }

    /**
     * Same request as the overload above, but UserDataWrapper handles the answer: a missing
     * "response" throws JSONException from its onSuccess instead of reporting server_error.
     */
    public void getUserData(@NonNull final String token, @NonNull final String tokenType, @NonNull CoreResponseListener<UserModel> userListener) {
        ((APICtrl) rest).getUserData(token, new UserDataWrapper(token, tokenType, userListener));
    }

    public void recoverPassword(@NonNull String type,
                                @NonNull String value,
                                @NonNull String job,
                                String otherJob,
                                final CoreResponseListener<JSONObject> listener) {

        final String deviceID = GuestSessionCtrl.getDeviceId(context);
        // The request is sent only after the token callback succeeds.
        getToken(new ParsedResponse<String>() {
            @Override
            public void onSuccess(String result) {
                ((APICtrl) rest).recoverPassword(getToken(),
                        "com.example.localpaper",
                        sdkVersion,
                        "7.0.5",
                        deviceID,
                        type,
                        value,
                        otherJob,
                        job,
                        listener);
            }

            @Override
            public void onError(String result) {
                // A token failure reaches the listener as a VolleyError carrying the message.
                listener.onError(new VolleyError(result));
            }
        });

    }

    /**
     * Works in two steps: signIn with the credentials, then a profile fetch with the token from
     * its "response"; SignInUserDataCallback stores that profile as the session user and passes it
     * to callback.
     */
    public void signInWithEmailAndPassword(@NonNull String email, @NonNull String password,
                                           @NonNull String authType, final ParsedResponse<UserModel> callback) {

        final String deviceId = GuestSessionCtrl.getDeviceId(context);

        // The array lets the anonymous listener store the model from inside its method; only index
        // 0 is used.
        final UserModel[] userModel = new UserModel[2];

        ((APICtrl) rest).signIn(getToken(),
                "com.example.localpaper",
                sdkVersion,
                "7.0.5",
                deviceId,
                email,
                password,
                authType, new CoreDefaultErrorResponseListener(callback) {
                    @Override
                    public void onSuccess(Object result) throws JSONException {
                        JSONObject resultObj = (JSONObject) result;
                        if (resultObj.optBoolean("success")) {
                            // The model built here only supplies the token; the session user is
                            // built later from the profile answer. Passing this gives the
                            // follow-up callback the sign-in listener and through it callback.
                            userModel[0] = new UserModel(resultObj.getJSONObject("response"));
                            ((APICtrl) rest).getUserData(userModel[0].getToken(), new SignInUserDataCallback(this));
                        } else {
                            // USER_NOT_REGISTERED is reported as the code alone, any other
                            // failure with the description; getString throws JSONException when
                            // "description" is missing.
                            if (resultObj.optString("code").equalsIgnoreCase(USER_NOT_REGISTERED))
                                callback.onError(USER_NOT_REGISTERED);
                            else
                                callback.onError(resultObj.getString("description"));
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A network failure passes on its message, or server_error when the error
                        // has none.
                        if (error.getMessage() != null) {
                            callback.onError(error.getMessage());
                        } else {
                            callback.onError(getView().getContext().getString(R.string.server_error));
                        }
                    }
                });
    }

    /**
     * Same two-step flow as the e-mail sign-in, with "oauth_facebook" as the type, the provider
     * token in the credential position and an empty third value.
     */
    public void signInWithFacebook(@NonNull String access_token, final ParsedResponse<UserModel> callback) {

        final String deviceId = GuestSessionCtrl.getDeviceId(context);
        final UserModel[] userModel = new UserModel[1];
        ((APICtrl) rest).signIn(getToken(),
                "com.example.localpaper",
                sdkVersion,
                "7.0.5",
                deviceId,
                "oauth_facebook",
                access_token, "", new CoreDefaultErrorResponseListener(callback) {

                    @Override
                    public void onSuccess(Object result) throws JSONException {
                        JSONObject resultObj = (JSONObject) result;
                        if (resultObj.optBoolean("success")) {
                            userModel[0] = new UserModel(resultObj.getJSONObject("response"));
                            ((APICtrl) rest).getUserData(userModel[0].getToken(), new FacebookSignInUserDataCallback(this));
                        } else {
                            // Unlike the e-mail sign-in, failures report only the "code", which is
                            // "" when the server sends none.
                            callback.onError(resultObj.optString("code"));
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (error.getMessage() != null) {
                            callback.onError(error.getMessage());
                        } else {
                            callback.onError(getView().getContext().getString(R.string.server_error));
                        }
                    }
                });
    }

    /**
     * Same flow as signInWithFacebook with "oauth_google" as the type; a failed answer reports
     * only its "code".
     */
    public void signInWithGoogle(@NonNull String access_token, final ParsedResponse<UserModel> callback) {

        final String deviceId = GuestSessionCtrl.getDeviceId(context);
        final UserModel[] userModel = new UserModel[1];
        ((APICtrl) rest).signIn(getToken(),
                "com.example.localpaper",
                sdkVersion,
                "7.0.5",
                deviceId,
                "oauth_google",
                access_token, "", new CoreDefaultErrorResponseListener(callback) {
                    @Override
                    public void onSuccess(Object result) throws JSONException {
                        JSONObject resultObj = (JSONObject) result;
                        if (resultObj.optBoolean("success")) {
                            userModel[0] = new UserModel(resultObj.getJSONObject("response"));
                            ((APICtrl) rest).getUserData(userModel[0].getToken(), new GoogleSignInUserDataCallback(this));
                        } else {
                            callback.onError(resultObj.optString("code"));
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (error.getMessage() != null) {
                            callback.onError(error.getMessage());
                        } else {
                            callback.onError(getView().getContext().getString(R.string.server_error));
                        }
                    }
                });

    }

    /**
     * Sends the profile fields after a token is obtained; a null msisdn is sent as "". Unlike
     * sign-in, success does not set the session user.
     */
    public void signUp(@NonNull final String firstName,
                       @NonNull final String lastName,
                       final String businessName,
                       @NonNull final String email,
                       @NonNull final String password,
                       @NonNull final String streetNumber,
                       @NonNull final String city,
                       @NonNull final String location,
                       @NonNull final String province,
                       @NonNull final String region,
                       final String msisdn,
                       final CoreController.ParsedResponse<UserModel> callback) {

        final String deviceId = GuestSessionCtrl.getDeviceId(context);
        // Passing this to SignUpCallback makes this token callback its error target, so a failed
        // sign-up comes back through onError below and reaches callback.
        getToken(new ParsedResponse<String>() {
            @Override
            public void onSuccess(final String result) {
                ((APICtrl) rest).signUp(result,
                        "com.example.localpaper",
                        sdkVersion,
                        "7.0.5",
                        deviceId,
                        firstName,
                        lastName,
                        businessName,
                        email,
                        password,
                        streetNumber,
                        city,
                        location,
                        province,
                        region,
                        msisdn == null ? "" : msisdn,
                        new SignUpCallback(this, callback));
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
            }
        });
    }

    /**
     * The params map, lifecycle owner and delegate go to APICtrl.signUpAndUpload; progress and
     * results arrive through the delegate.
     */
    public void signUpAndUpload(final LifecycleOwner lifecycleOwner, final HashMap<String,String> params, final RequestObserverDelegate delegate) {
        final String deviceId = GuestSessionCtrl.getDeviceId(context);
        getToken(new ParsedResponse<String>() {
            @Override
            public void onSuccess(final String result) {
                ((APICtrl) rest).signUpAndUpload(getView().getContext(),lifecycleOwner,result,
                        "com.example.localpaper",
                        sdkVersion,
                        "7.0.5",
                        deviceId,
                        params,delegate);
            }

            @Override
            public void onError(String result) {
                // A token failure reaches the delegate as an Exception carrying the message.
                delegate.onError(getView().getContext(), new Exception(result));
            }
        });

    }


    /**
     * Uses the same APICtrl.signUp call as signUp. The auth type and provider token fill the first
     * two name positions and the third value is "". After them come last name, email, address,
     * city, postal code, phone, first name and referrer, and a null referrer is sent as "".
     */
    public void signupWithFacebook(@NonNull final String facebookAuthToken,
                                   @NonNull final String firstName,
                                   @NonNull final String lastName,
                                   @NonNull final String email,
                                   @NonNull final String address,
                                   @NonNull final String city,
                                   @NonNull final String postal,
                                   @NonNull final String phone,
                                   @Nullable String referrer,
                                   final CoreController.ParsedResponse<UserModel> callback) {

        getToken(new ParsedResponse<String>() {
            @Override
            public void onSuccess(String result) {

                final String deviceId = GuestSessionCtrl.getDeviceId(context);
                final UserModel[] userModel = new UserModel[1];

                ((APICtrl) rest).signUp(result,
                        "com.example.localpaper",
                        sdkVersion,
                        "7.0.5",
                        deviceId,
                        "oauth_facebook",
                        facebookAuthToken,
                        "",
                        lastName,
                        email,
                        address,
                        city,
                        postal,
                        phone,
                        firstName,
                        referrer == null ? "" : referrer,
                        new FacebookSignUpCallback(this, callback, userModel));
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
            }
        });

    }

    /**
     * Same call layout as signupWithFacebook, with "oauth_google" as the type and the Google ID
     * token after it.
     */
    public void signupWithGoogle(@NonNull final String idToken,
                                 @NonNull final String firstName,
                                 @NonNull final String lastName,
                                 @NonNull final String email,
                                 @NonNull final String address,
                                 @NonNull final String city,
                                 @NonNull final String postal,
                                 @NonNull final String phone,
                                 @Nullable String referrer,
                                 final CoreController.ParsedResponse<UserModel> callback) {
        getToken(new ParsedResponse<String>() {
            @Override
            public void onSuccess(String result) {
                final String deviceId = GuestSessionCtrl.getDeviceId(context);
                final UserModel[] userModel = new UserModel[1];
                ((APICtrl) rest).signUp(result,
                        "com.example.localpaper",
                        sdkVersion,
                        "7.0.5",
                        deviceId,
                        "oauth_google",
                        idToken,
                        "",
                        lastName,
                        email,
                        address,
                        city,
                        postal,
                        phone,
                        firstName,
                        referrer == null ? "" : referrer,
                        new GoogleSignUpCallback(this, callback, userModel));
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
            }
        });
    }

    /**
     * Starts a verification on the chosen endpoint; the token argument is sent alongside the
     * controller's own getToken() value, and the listener gets the raw JSON.
     */
    public void start(@NonNull final String verificationType, @NonNull final EndPoint endPoint,
                      @NonNull String token, final CoreResponseListener<JSONObject> listener) {
        final String deviceId = GuestSessionCtrl.getDeviceId(context);
        ((APICtrl) rest).start(getToken(), EndPoint.getEndPointValue(endPoint),
                "com.example.localpaper",
                sdkVersion, "7.0.5", deviceId, verificationType, token, listener);
    }


    /**
     * Has no members; only its simple name is used, as the log tag in getUserData.
     */
    private static class UserDataLogger {
    }

    /**
     * Adapts a ParsedResponse to a CoreResponseListener: error strings are wrapped in VolleyError.
     */
    public static class UserDataCallback implements ParsedResponse<UserModel> {
        private final CoreResponseListener<UserModel> listener;

        public UserDataCallback(CoreResponseListener<UserModel> listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(UserModel result) {
            try {
                listener.onSuccess(result);
            } catch (JSONException exception) {
                // A JSONException thrown by the listener becomes a VolleyError that keeps the
                // exception as its cause.
                listener.onError(new VolleyError(exception.getMessage(), exception));
            }
        }

        @Override
        public void onError(String error) {
            listener.onError(new VolleyError(error));
        }
    }

    /**
     * Parses a profile answer and adds the token and type it was fetched with.
     */
    public static class UserDataWrapper implements CoreResponseListener<JSONObject> {
        private final String token;
        private final String tokenType;
        private final CoreResponseListener<UserModel> listener;

        public UserDataWrapper(String token, String tokenType, CoreResponseListener<UserModel> listener) {
            this.token = token;
            this.tokenType = tokenType;
            this.listener = listener;
        }

        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            // put returns the same object, so the chain adds both keys to "response"; a missing
            // "response" makes getJSONObject throw JSONException.
            listener.onSuccess(new UserModel(result.getJSONObject("response").put("token", token).put("type", tokenType)));
        }

        @Override
        public void onError(VolleyError error) {
            listener.onError(error);
        }
    }

    /**
     * The profile fetched with a sign-in's token becomes the session's user and goes to the
     * sign-in's callback; errors go to the sign-in listener.
     */
    public class SignInUserDataCallback implements CoreResponseListener<JSONObject> {
        /**
         * The sign-in listener, whose parsedResponse is the caller's callback and whose onError
         * handles failed profile fetches.
         */
        private final CoreDefaultErrorResponseListener signInListener;

        public SignInUserDataCallback(CoreDefaultErrorResponseListener signInListener) {
            this.signInListener = signInListener;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(JSONObject result) throws JSONException {
            // The new profile replaces the session user first, so the callback receives the stored
            // session object.
            getSession().setUser(new UserModel(result.getJSONObject("response")));
            signInListener.parsedResponse.onSuccess(getSession().getUser());
        }

        @Override
        public void onError(VolleyError error) {
            signInListener.onError(error);
        }
    }

    /**
     * Adds nothing to SignInUserDataCallback and behaves identically.
     */
    public class FacebookSignInUserDataCallback extends SignInUserDataCallback {
        public FacebookSignInUserDataCallback(CoreDefaultErrorResponseListener signInListener) {
            super(signInListener);
        }
    }

    /**
     * Adds nothing to SignInUserDataCallback and behaves identically.
     */
    public class GoogleSignInUserDataCallback extends SignInUserDataCallback {
        public GoogleSignInUserDataCallback(CoreDefaultErrorResponseListener signInListener) {
            super(signInListener);
        }
    }

    /**
     * On "success" the UserModel of "response" fills userModel[0] and goes to the callback; the
     * server's "code", or a network error's message, goes to the token response, which passes it on.
     */
    public static class SignUpCallback extends CoreDefaultErrorResponseListener {
        private final ParsedResponse<UserModel> callback;
        private final UserModel[] userModel;

        /**
         * This form creates its own holder, so only the callback ever sees the model.
         */
        public SignUpCallback(ParsedResponse<String> tokenResponse, ParsedResponse<UserModel> callback) {
            this(tokenResponse, callback, new UserModel[1]);
        }

        /**
         * The holder passed here is shared with the caller, and index 0 receives the model on
         * success.
         */
        public SignUpCallback(ParsedResponse<String> tokenResponse, ParsedResponse<UserModel> callback,
                UserModel[] userModel) {
            super(tokenResponse);
            this.callback = callback;
            this.userModel = userModel;
        }

        @Override
        public void onSuccess(Object result) throws JSONException {
            JSONObject resultObj = (JSONObject) result;
            if (resultObj.optBoolean("success")) {
                userModel[0] = new UserModel(resultObj.getJSONObject("response"));
                callback.onSuccess(userModel[0]);
            } else {
                // Here parsedResponse is the token response given to the constructor; in signUp
                // its onError forwards the code, or "" when none is sent, to the caller's
                // callback.
                parsedResponse.onError(resultObj.optString("code"));
            }
        }
    }

    /**
     * Adds nothing to SignUpCallback and behaves identically.
     */
    public static class FacebookSignUpCallback extends SignUpCallback {
        public FacebookSignUpCallback(ParsedResponse<String> tokenResponse, ParsedResponse<UserModel> callback,
                UserModel[] userModel) {
            super(tokenResponse, callback, userModel);
        }
    }

    /**
     * Adds nothing to SignUpCallback and behaves identically.
     */
    public static class GoogleSignUpCallback extends SignUpCallback {
        public GoogleSignUpCallback(ParsedResponse<String> tokenResponse, ParsedResponse<UserModel> callback,
                UserModel[] userModel) {
            super(tokenResponse, callback, userModel);
        }
    }
}
