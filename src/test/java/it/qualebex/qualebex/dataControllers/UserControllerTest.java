/*
 * Runs UserController end to end against StandInServer, started on the address of the server_url
 * resource, under Robolectric. Answers records every callback it receives, from ParsedResponse,
 * CoreResponseListener or the upload observer, in arrival order. await drives the main looper,
 * where Volley delivers replies, until a condition holds. Each test first opens a guest session,
 * then exercises check and start, sign-up and sign-in by e-mail or provider, upload, user data,
 * recovery, deletion and the SignActivity form.
 */
package it.qualebex.qualebex.dataControllers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.android.volley.VolleyError;

import it.qualebex.network.CoreController.ParsedResponse;
import it.qualebex.network.rest.CoreResponseListener;
import it.qualebex.qualebex.R;
import it.qualebex.qualebex.dataControllers.UserController.EndPoint;
import it.qualebex.qualebex.dataModels.UserModel;
import it.qualebex.qualebex.ui.activities.SignActivity;
import it.qualebex.server.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserControllerTest {

    /**
     * One recorder serves all three callback interfaces, so size() counts callbacks of any kind.
     * The two onError overloads differ only by parameter type.
     */
    static class Answers<T> extends ArrayList<Object>
            implements ParsedResponse<T>, CoreResponseListener<T>, RequestObserverDelegate {
        public void onSuccess(T result) { add(result); }

        public void onError(String error) { add(error); }

        public void onError(VolleyError error) { add(error); }

        public void onSuccess(Context context, String serverResponse) { add(serverResponse); }

        public void onError(Context context, Throwable exception) { add(exception); }

        /**
         * A fixed marker, so a test can tell completion apart from the reply body recorded before
         * it.
         */
        public void onCompleted(Context context) { add("completed"); }

        @SuppressWarnings("unchecked")
        <R> R first() throws InterruptedException {
            await(() -> !isEmpty());
            return (R) get(0);
        }
    }

    private UserController controller;
    /**
     * A random address per test keeps accounts apart, because StandInServer keeps them in memory
     * for as long as it runs.
     */
    private final String email = UUID.randomUUID() + "@example.it";

    /** Runs the main looper, where answers arrive, until done or for five seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds. On timeout the loop just ends and the
        // following assertions fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Runs the tasks queued on the main looper, which is where the replies arrive.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the server stand-in; the controller opens a guest session, as SignActivity does. */
    @Before
    public void setUp() throws Exception {
        // StandInServer.start returns at once if it is already running, so only the first test
        // starts it.
        StandInServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        // setup() runs SignActivity.onCreate, which asks for its own token; this controller asks
        // separately below.
        controller = new UserController(Robolectric.buildActivity(SignActivity.class).setup().get());
        Answers<String> token = new Answers<>();
        controller.getToken(token);
        // Blocks until the token arrives, so later calls in the test go out with it.
        token.first();
    }

    private <R> R signUp(String email, String password) throws Exception {
        Answers<UserModel> answers = new Answers<>();
        // The answer is a UserModel on success or the failure code otherwise, hence the generic
        // return type.
        controller.signUp("Ada", "Rossi", "", email, password, "", "", "", "", "", null, answers);
        return answers.first();
    }

    private Answers<UserModel> signIn(String password) throws Exception {
        Answers<UserModel> answers = new Answers<>();
        controller.signInWithEmailAndPassword(email, password, "e_mail", answers);
        // Waits for the first answer so callers can inspect the whole list.
        answers.first();
        return answers;
    }

    @Test
    public void startNeedsATokenThatCheckIssued() throws Exception {
        Answers<JSONObject> checked = new Answers<>();
        // StandInServer remembers the flow together with each verification token it issues.
        controller.check("RSSDAA80A01F205X", EndPoint.RECOVER, email, "e_mail", checked);
        String token = checked.<JSONObject>first().getJSONObject("response").getString("verification_token");
        // verification == token compares references, so it is true only for the issued token,
        // which is the same String object, and false for "never-issued".
        for (String verification : new String[] {token, "never-issued"}) {
            Answers<JSONObject> started = new Answers<>();
            controller.start("e_mail", EndPoint.RECOVER, verification, started);
            assertEquals(verification == token, started.<JSONObject>first().getBoolean("success"));
        }
    }

    @Test
    public void signUpAnswersTheAccountOrTheCode() throws Exception {
        // A valid sign-up answers the created account; an empty password answers the
        // INVALID_FIELDS code instead of a user.
        assertEquals(email, this.<UserModel>signUp(email, "segreta").email);
        assertEquals(UserController.INVALID_FIELDS, signUp("bea@example.it", ""));
    }

    @Test
    public void signInMakesTheSessionUser() throws Exception {
        Answers<UserModel> signedOut = new Answers<>();
        // While no user is signed in, this receives no callback at all; the assertion at the end
        // checks that.
        controller.checkUserAddress(signedOut);
        signUp(email, "segreta");
        // A wrong password gives exactly one answer: the USER_NOT_REGISTERED code.
        assertEquals(List.of(UserController.USER_NOT_REGISTERED), signIn("sbagliata"));
        // StandInServer's sign-in reply holds only a token, yet the answer carries the first name
        // Ada.
        assertEquals("Ada", signIn("segreta").<UserModel>first().firstName);
        Answers<UserModel> signedIn = new Answers<>();
        // After a successful sign-in the session has a user, so this call answers with it.
        controller.checkUserAddress(signedIn);
        assertEquals(email, signedIn.<UserModel>first().email);
        assertTrue(signedOut.isEmpty());
    }

    @Test
    public void providersSignUpThenSignInWithTheirToken() throws Exception {
        String facebook = UUID.randomUUID().toString();
        String google = UUID.randomUUID().toString();
        Answers<UserModel> up = new Answers<>();
        // Both sign-ups share one recorder, and the wait is for two answers because they can
        // arrive in either order.
        controller.signupWithFacebook(facebook, "Bea", "Verdi", "bea@example.it", "", "", "", "", null, up);
        controller.signupWithGoogle(google, "Carla", "Bianchi", email, "", "", "", "", null, up);
        await(() -> up.size() == 2);
        Answers<UserModel> in = new Answers<>();
        // Each sign-in is awaited before the next starts, so in.get(0) is the Facebook user and
        // in.get(1) the Google one.
        controller.signInWithFacebook(facebook, in);
        await(() -> in.size() == 1);
        controller.signInWithGoogle(google, in);
        await(() -> in.size() == 2);
        assertEquals("bea@example.it", ((UserModel) in.get(0)).email);
        assertEquals("oauth_google", ((UserModel) in.get(1)).getType());
    }

    @Test
    public void signUpAndUploadSendsFieldsAndFile() throws Exception {
        // The file has to exist so that signUpAndUpload sends it as a file part; StandInServer
        // records its file name as the field's value.
        File document = File.createTempFile("documento", ".pdf");
        Answers<Object> seen = new Answers<>();
        controller.signUpAndUpload(null, new HashMap<>(Map.of("first_name", "Ada", "last_name", "Rossi",
                "email", email, "password", "segreta", "document", document.getPath())), seen);
        // Two callbacks: the raw reply body, then the completed marker.
        await(() -> seen.size() == 2);
        JSONObject profile = new JSONObject((String) seen.get(0)).getJSONObject("response");
        assertEquals(document.getName(), profile.getString("document"));
        assertEquals(email, profile.getString("email"));
        assertEquals("completed", seen.get(1));
    }

    @Test
    public void getUserDataAttachesTokenAndType() throws Exception {
        // The token of a freshly created account, which was made with e-mail.
        String token = this.<UserModel>signUp(email, "segreta").getToken();
        Answers<UserModel> parsed = new Answers<>();
        // Answers implements both callback interfaces, so without these casts the getUserData call
        // would be ambiguous; each cast picks one overload.
        controller.getUserData(token, "msisdn", (ParsedResponse<UserModel>) parsed);
        Answers<UserModel> listened = new Answers<>();
        controller.getUserData(token, "msisdn", (CoreResponseListener<UserModel>) listened);
        for (Answers<UserModel> answers : List.of(parsed, listened)) {
            assertEquals(token, answers.<UserModel>first().getToken());
            // The account's type is e_mail, yet both answers report msisdn, the type passed in.
            assertEquals("msisdn", answers.<UserModel>first().getType());
        }
    }

    @Test
    public void recoverPasswordAndDeleteUserNameTheAccount() throws Exception {
        signUp(email, "segreta");
        // Signing in sets the session user that the first deletion is expected to answer.
        signIn("segreta");
        Answers<JSONObject> recovered = new Answers<>();
        controller.recoverPassword("e_mail", email, "Insegnante", null, recovered);
        assertTrue(recovered.<JSONObject>first().getBoolean("success"));
        // UserModel does not override equals, so the first deletion must answer the very object
        // held as the session user. The second finds no account and answers with the description
        // text.
        for (Object expected : new Object[] {controller.getSession().getUser(), "Nessun account da eliminare"}) {
            Answers<UserModel> deleted = new Answers<>();
            controller.deleteUser("e_mail", email, "Non lo uso più", deleted);
            assertEquals(expected, deleted.first());
        }
        // A controller whose token request fails at once.
        UserController offline = new UserController(controller.getView()) {
            public void getToken(ParsedResponse<String> response) { response.onError("offline"); }
        };
        Answers<JSONObject> failed = new Answers<>();
        offline.recoverPassword("e_mail", email, "Insegnante", null, failed);
        offline.signUpAndUpload(null, new HashMap<>(), failed);
        // Each call reports its failure once, two answers in all. There is no await here, so the
        // test relies on the failure arriving at once.
        assertEquals(2, failed.size());
    }

    /** The start, as Android launches it: a signed-up account signs in through the form. */
    @Test
    public void signActivitySignsInThroughTheForm() throws Exception {
        signUp(email, "segreta");
        // A new activity, whose onCreate requests its own guest token.
        SignActivity activity = Robolectric.buildActivity(SignActivity.class).setup().get();
        TextView message = activity.findViewById(R.id.message);
        // The click listener appears only once that token has arrived.
        await(() -> activity.findViewById(R.id.sign_in).hasOnClickListeners());
        for (String password : new String[] {"segreta", "sbagliata"}) {
            ((TextView) activity.findViewById(R.id.email)).setText(email);
            ((TextView) activity.findViewById(R.id.password)).setText(password);
            // Cleared so that the wait below notices the new text.
            message.setText("");
            activity.findViewById(R.id.sign_in).performClick();
            await(() -> message.length() > 0);
            System.out.println("SignActivity shows: " + message.getText());
            // A wrong password shows the code USER_NOT_REGISTERED, not the description.
            assertEquals(password.equals("segreta") ? "Ada Rossi" : "USER_NOT_REGISTERED", message.getText().toString());
        }
    }

    @Test
    public void getSignUpTypeNamesTheServersTypes() {
        // Indexed by SignUpType ordinal: EMAIL to e_mail, MSISDN to msisdn, FACEBOOK to
        // oauth_facebook, GOOGLE to oauth_google.
        String[] types = {"e_mail", "msisdn", "oauth_facebook", "oauth_google"};
        for (SignActivity.SignUpType type : SignActivity.SignUpType.values())
            assertEquals(types[type.ordinal()], controller.getSignUpType(type));
    }
}
