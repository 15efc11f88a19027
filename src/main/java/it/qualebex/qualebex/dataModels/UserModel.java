/*
 * Reads a user's token, type, names and e-mail from a JSONObject. optString gives an empty string
 * for a missing key, so a sign-in reply holding only a token yields empty type and names rather
 * than nulls. fromJson parses text first and rethrows malformed JSON as an unchecked
 * IllegalArgumentException.
 */
package it.qualebex.qualebex.dataModels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server describes it; a sign-in reply holds only the token.
 */
public class UserModel {

    public final String token;
    public final String type;
    public final String firstName;
    public final String lastName;
    public final String email;

    public UserModel(JSONObject json) {
        token = json.optString("token");
        type = json.optString("type");
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        email = json.optString("email");
    }

    public static UserModel fromJson(String json) {
        try {
            return new UserModel(new JSONObject(json));
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }
}
