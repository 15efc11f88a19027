/*
 * Stand-in for the app's server, which can't be had here: accounts in memory, answers in the shapes
 * UserController reads. Test code, started on the port of the server_url setting.
 */
package it.qualebex.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    /** A multipart part's name, file name if any, and value. */
    private static final Pattern PART = Pattern.compile(
            "name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?.*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL);
    private static HttpServer server;

    /** Accounts by type and sign-in: "e_mail:" and the e-mail, or a provider's type and token. */
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    /** Flow and verification token of each check. */
    private final Set<String> verifications = new HashSet<>();

    public static synchronized void start(String serverUrl) throws IOException {
        if (server != null)
            return;
        URI address = URI.create(serverUrl);
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", new StandInServer()::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            reply = reply(exchange.getRequestURI().getPath().substring(1), fields(exchange));
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        byte[] body = String.valueOf(reply).getBytes(UTF_8);
        exchange.sendResponseHeaders(reply == null ? 401 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Null for user data of an unknown token. */
    private JSONObject reply(String path, Map<String, String> fields) throws JSONException {
        switch (path) {
            case "guest/token":
                return success(new JSONObject().put("token", UUID.randomUUID().toString()));
            case "signup":
                return signUp(fields);
            case "signin":
                String email = fields.get("email");
                Map<String, String> account = accounts.get(email.startsWith("oauth_")
                        ? email + ":" + fields.get("password") : fields.get("auth_type") + ":" + email);
                if (account == null || !account.get("password").equals(fields.get("password")))
                    return failure("USER_NOT_REGISTERED", "Nessun utente con queste credenziali");
                return success(new JSONObject().put("token", account.get("token")));
            case "user":
                return userData(fields.get("token"));
            case "user/delete":
                return accounts.remove(key(fields)) != null ? success(new JSONObject())
                        : failure("USER_NOT_REGISTERED", "Nessun account da eliminare");
            case "password/recover":
                return accounts.containsKey(key(fields)) ? success(new JSONObject())
                        : failure("USER_NOT_REGISTERED", "Utente non registrato");
        }
        String flow = path.substring(0, path.lastIndexOf('/'));
        if (path.endsWith("/check")) {
            String token = UUID.randomUUID().toString();
            verifications.add(flow + ":" + token);
            return success(new JSONObject().put("verification_token", token));
        }
        return verifications.contains(flow + ":" + fields.get("verification_token")) ? success(new JSONObject())
                : failure("INVALID_TOKEN", "Token non emesso");
    }

    /** A provider's type and token come in first_name and last_name, its names and e-mail moved along. */
    private JSONObject signUp(Map<String, String> fields) throws JSONException {
        for (String name : new String[] {"first_name", "last_name", "email", "password"})
            if (fields.getOrDefault(name, "").isEmpty())
                return failure("INVALID_FIELDS", "Campo obbligatorio vuoto: " + name);
        Map<String, String> account = new HashMap<>(fields);
        String key = "e_mail:" + fields.get("email");
        if (fields.get("first_name").startsWith("oauth_")) {
            key = fields.get("first_name") + ":" + fields.get("last_name");
            account.put("first_name", fields.get("region"));
            account.put("last_name", fields.get("email"));
            account.put("email", fields.get("password"));
            account.put("password", fields.get("last_name"));
        }
        if (accounts.containsKey(key))
            return failure("USER_ALREADY_REGISTERED", "Utente già registrato");
        account.put("type", key.substring(0, key.indexOf(':')));
        account.put("token", UUID.randomUUID().toString());
        accounts.put(key, account);
        return userData(account.get("token"));
    }

    private JSONObject userData(String token) throws JSONException {
        for (Map<String, String> account : accounts.values()) {
            if (account.get("token").equals(token)) {
                JSONObject profile = new JSONObject(account);
                profile.remove("password");
                return success(profile);
            }
        }
        return null;
    }

    private static String key(Map<String, String> fields) {
        return fields.get("type") + ":" + fields.get("value");
    }

    private static JSONObject success(JSONObject response) throws JSONException {
        return new JSONObject().put("success", true).put("response", response);
    }

    private static JSONObject failure(String code, String description) throws JSONException {
        return new JSONObject().put("success", false).put("code", code).put("description", description);
    }

    /** Form fields, or multipart parts, where a file part gives its file name. */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> fields = new HashMap<>();
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/")) {
            for (Matcher part = PART.matcher(body); part.find(); )
                fields.put(part.group(1), part.group(2) != null ? part.group(2) : part.group(3));
        } else {
            for (String pair : body.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                if (nameAndValue.length == 2)
                    fields.put(URLDecoder.decode(nameAndValue[0], UTF_8),
                            URLDecoder.decode(nameAndValue[1], UTF_8));
            }
        }
        return fields;
    }
}
