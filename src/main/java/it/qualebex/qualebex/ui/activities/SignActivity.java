/*
 * Shows the sign screen and at once asks a UserController for a guest token. The sign-in button
 * gets its click listener only when that token arrives, and a token error is shown in the message
 * view. A click reads the e-mail and password fields and signs in with the server's name for the
 * EMAIL type. It then shows the user's first and last name, or the error text, in the same view.
 * The activity is its own VolleyUi and gives itself as the context.
 */
package it.qualebex.qualebex.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import it.qualebex.network.CoreController.ParsedResponse;
import it.qualebex.network.uielements.VolleyUi;
import it.qualebex.qualebex.R;
import it.qualebex.qualebex.dataControllers.UserController;
import it.qualebex.qualebex.dataModels.UserModel;

/**
 * The start: opens a guest session, then signs in with e-mail and password.
 */
public class SignActivity extends Activity implements VolleyUi {

    /**
     * UserControllerTest pairs each constant by ordinal with e_mail, msisdn, oauth_facebook and
     * oauth_google, so reordering or inserting constants breaks that test.
     */
    public enum SignUpType { EMAIL, MSISDN, FACEBOOK, GOOGLE }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        final TextView message = findViewById(R.id.message);
        final UserController controller = new UserController(this);
        controller.getToken(new ParsedResponse<String>() {
            @Override
            public void onSuccess(String token) {
                // The fields are read at click time, not when the token arrived, so whatever the
                // user typed last is sent.
                findViewById(R.id.sign_in).setOnClickListener(view -> controller.signInWithEmailAndPassword(
                        ((EditText) findViewById(R.id.email)).getText().toString(),
                        ((EditText) findViewById(R.id.password)).getText().toString(),
                        controller.getSignUpType(SignUpType.EMAIL), new ParsedResponse<UserModel>() {
                            @Override
                            public void onSuccess(UserModel user) {
                                message.setText(user.firstName + " " + user.lastName);
                            }

                            @Override
                            public void onError(String error) {
                                message.setText(error);
                            }
                        }));
            }

            @Override
            public void onError(String error) {
                message.setText(error);
            }
        });
    }

    @Override
    public Context getContext() {
        // The activity is itself a Context, so the controller's REST queue and preferences use it.
        return this;
    }
}
