/*
 * Stand-in for the app's server, which can't be had here: accounts kept in memory, answers in the
 * shapes UserController reads. Test code only; the tests and the start run it on the port of the
 * server_url setting, in their own JVM.
 */
package it.qualebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
    private static HttpServer server;

    /** Accounts by type and sign-in ("e_mail:ada@example.it", "oauth_google:<token>"). */
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    /** Verification tokens issued by check, as flow and token. */
    private final Set<String> verifications = new HashSet<>();

    /** Starts the server once, on the port of serverUrl. */
    public static synchronized void start(String serverUrl) throws IOException {
        if (server != null)
            return;
        StandInServer standIn = new StandInServer();
        URI address = URI.create(serverUrl);
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", standIn::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            Map<String, String> fields = fields(exchange);
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals("guest/token"))
                reply = success(new JSONObject().put("token", UUID.randomUUID().toString()));
            else if (path.equals("signup"))
                reply = signUp(fields);
            else if (path.equals("signin"))
                reply = signIn(fields);
            else if (path.equals("user")) {
                reply = userData(fields.get("token"));
                if (reply == null) {
                    status = 401;
                    reply = failure("UNAUTHORIZED", "Token non valido");
                }
            } else if (path.equals("user/delete"))
                reply = accounts.remove(key(fields)) != null ? success(new JSONObject())
                        : failure("USER_NOT_REGISTERED", "Nessun account da eliminare");
            else if (path.equals("password/recover"))
                reply = accounts.containsKey(key(fields)) ? success(new JSONObject())
                        : failure("USER_NOT_REGISTERED", "Utente non registrato");
            else if (path.endsWith("/check"))
                reply = check(path.substring(0, path.length() - "/check".length()), fields);
            else if (path.endsWith("/start"))
                reply = verifications.contains(path.substring(0, path.length() - "/start".length())
                        + ":" + fields.get("verification_token")) ? success(new JSONObject())
                        : failure("INVALID_TOKEN", "Verifica non richiesta");
            else {
                status = 404;
                reply = failure("NOT_FOUND", path);
            }
        } catch (JSONException exception) {
            status = 500;
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * A provider's sign-up sends its type in first_name and its token in last_name, then the last
     * name, e-mail and first name in email, password and region.
     */
    private JSONObject signUp(Map<String, String> fields) throws JSONException {
        for (String name : new String[] {"first_name", "last_name", "email", "password"})
            if (fields.getOrDefault(name, "").isEmpty())
                return failure("INVALID_FIELDS", "Campo obbligatorio vuoto: " + name);
        Map<String, String> account = new HashMap<>(fields);
        String type = "e_mail";
        String signIn = fields.get("email");
        if (fields.get("first_name").startsWith("oauth_")) {
            type = fields.get("first_name");
            signIn = fields.get("last_name");
            account.put("first_name", fields.get("region"));
            account.put("last_name", fields.get("email"));
            account.put("email", fields.get("password"));
            account.put("password", signIn);
        }
        if (accounts.containsKey(type + ":" + signIn))
            return failure("USER_ALREADY_REGISTERED", "Utente già registrato");
        account.put("type", type);
        account.put("token", UUID.randomUUID().toString());
        accounts.put(type + ":" + signIn, account);
        return userData(account.get("token"));
    }

    /** E-mail and password with auth_type, or a provider's type in email and its token in password. */
    private JSONObject signIn(Map<String, String> fields) throws JSONException {
        String email = fields.get("email");
        boolean provider = email.startsWith("oauth_");
        Map<String, String> account = accounts.get(provider ? email + ":" + fields.get("password")
                : fields.get("auth_type") + ":" + email);
        if (account == null || !account.get("password").equals(fields.get("password")))
            return failure("USER_NOT_REGISTERED", "Nessun utente con queste credenziali");
        return success(new JSONObject().put("token", account.get("token")));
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

    private JSONObject check(String flow, Map<String, String> fields) throws JSONException {
        if (fields.getOrDefault("fiscal_code", "").isEmpty() || fields.getOrDefault("value", "").isEmpty())
            return failure("INVALID_FIELDS", "Codice fiscale e valore sono obbligatori");
        String token = UUID.randomUUID().toString();
        verifications.add(flow + ":" + token);
        return success(new JSONObject().put("verification_token", token));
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
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            for (String part : body.split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (headersEnd >= 0 && name.find())
                    fields.put(name.group(1), name.group(3) != null ? name.group(3)
                            : part.substring(headersEnd + 4, part.length() - 2));
            }
        } else {
            for (String pair : body.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                if (nameAndValue.length == 2)
                    fields.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
