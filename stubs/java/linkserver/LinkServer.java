// Stand-in for the link server, for this build and its tests only: a plain in-memory HTTP server
// on the loopback address of the manifest's com.norlanex.link.LinkUrlBase. It serves the auth calls
// and hands every path under /purchase/ to PurchaseRoutes. Error bodies are {"error_content":"..."}.
package linkserver;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LinkServer {

    private static final Gson gson = new Gson();
    private static final SecureRandom random = new SecureRandom();

    /** A provider account: its access token and, for Twitter, its secret. */
    private static final class Connection {
        final String accessToken;
        final String accessTokenSecret;

        Connection(String accessToken, String accessTokenSecret) {
            this.accessToken = accessToken;
            this.accessTokenSecret = accessTokenSecret;
        }
    }

    private static final class User {
        final String id;
        final String token;
        // provider name -> the account of that provider
        final Map<String, Connection> connections = new LinkedHashMap<>();

        User(String id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    private static final class ConnectBody {
        @SerializedName("link_auth_token")
        String linkAuthToken;
        @SerializedName("provider")
        String provider;
        @SerializedName("provider_access_token")
        String providerAccessToken;
        @SerializedName("provider_access_token_secret")
        String providerAccessTokenSecret;
        @SerializedName("force")
        boolean force;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final PurchaseRoutes purchase;
    // link auth token -> user
    private final Map<String, User> users = new HashMap<>();

    private LinkServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
        this.purchase = new PurchaseRoutes(this);
    }

    public static LinkServer start(String urlBase) {
        URI uri = URI.create(urlBase);
        HttpServer httpServer;
        try {
            httpServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ExecutorService executor = Executors.newCachedThreadPool();
        final LinkServer linkServer = new LinkServer(httpServer, executor);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                linkServer.dispatch(ex);
            }
        });
        httpServer.setExecutor(executor);
        httpServer.start();
        return linkServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public PurchaseRoutes purchase() {
        return purchase;
    }

    public synchronized String userIdForToken(String linkAuthToken) {
        User user = linkAuthToken == null ? null : users.get(linkAuthToken);
        return user == null ? null : user.id;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/purchase/")) {
                purchase.handle(ex);
            } else if (method.equals("POST") && path.equals("/auth/link_auth_token")) {
                newUser(ex);
            } else if (method.equals("GET") && path.equals("/auth/connections")) {
                listConnections(ex);
            } else if (method.equals("POST") && path.equals("/auth/connections")) {
                connect(ex);
            } else if (method.equals("GET") && path.equals("/auth/connections/lookup")) {
                lookup(ex);
            } else if (method.equals("DELETE") && path.equals("/auth/account")) {
                deleteUser(ex);
            } else {
                sendError(ex, 404, "not_found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, "server/error");
        } finally {
            ex.close();
        }
    }

    // POST /auth/link_auth_token: a new link user each call.
    private void newUser(HttpExchange ex) throws IOException {
        String token;
        synchronized (this) {
            User user = new User(UUID.randomUUID().toString(), newToken());
            users.put(user.token, user);
            token = user.token;
        }
        sendJson(ex, 200, Collections.singletonMap("token", token));
    }

    // GET /auth/connections?link_auth_token=
    private void listConnections(HttpExchange ex) throws IOException {
        ArrayList<String> providers;
        synchronized (this) {
            User user = users.get(query(ex).get("link_auth_token"));
            if (user == null) {
                providers = null;
            } else {
                providers = new ArrayList<>(user.connections.keySet());
            }
        }
        if (providers == null) {
            sendError(ex, 404, "auth/user_not_found");
        } else {
            sendJson(ex, 200, Collections.singletonMap("providers", providers));
        }
    }

    // POST /auth/connections
    private void connect(HttpExchange ex) throws IOException {
        ConnectBody body = readJson(ex, ConnectBody.class);
        if (body == null || body.provider == null || body.providerAccessToken == null) {
            sendError(ex, 400, "auth/invalid_parameters");
            return;
        }
        int status;
        String content;
        synchronized (this) {
            User user = body.linkAuthToken == null ? null : users.get(body.linkAuthToken);
            User holder = holderOf(body.provider, body.providerAccessToken);
            if (user == null) {
                status = 404;
                content = "auth/user_not_found";
            } else if (holder != null && holder != user) {
                status = 409;
                content = "auth/account_already_used";
            } else if (holder == null && user.connections.containsKey(body.provider) && !body.force) {
                status = 409;
                content = "auth/provider_already_connected";
            } else {
                user.connections.put(body.provider,
                        new Connection(body.providerAccessToken, body.providerAccessTokenSecret));
                status = 200;
                content = user.token;
            }
        }
        if (status == 200) {
            sendJson(ex, 200, Collections.singletonMap("token", content));
        } else {
            sendError(ex, status, content);
        }
    }

    // GET /auth/connections/lookup?provider=&provider_access_token=&provider_access_token_secret=
    private void lookup(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex);
        String token = null;
        synchronized (this) {
            User holder = holderOf(query.get("provider"), query.get("provider_access_token"));
            if (holder != null) {
                token = holder.token;
            }
        }
        if (token == null) {
            sendError(ex, 404, "auth/connection_not_found");
        } else {
            sendJson(ex, 200, Collections.singletonMap("token", token));
        }
    }

    // DELETE /auth/account?link_auth_token=
    private void deleteUser(HttpExchange ex) throws IOException {
        String token = query(ex).get("link_auth_token");
        boolean deleted;
        synchronized (this) {
            deleted = token != null && users.remove(token) != null;
        }
        if (deleted) {
            sendJson(ex, 204, null);
        } else {
            sendError(ex, 404, "auth/user_not_found");
        }
    }

    // The user holding that provider account (matched by its access token), or null.
    private User holderOf(String provider, String accessToken) {
        if (provider == null || accessToken == null) {
            return null;
        }
        for (User user : users.values()) {
            Connection connection = user.connections.get(provider);
            if (connection != null && connection.accessToken.equals(accessToken)) {
                return user;
            }
        }
        return null;
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static void sendError(HttpExchange ex, int status, String errorContent) throws IOException {
        sendJson(ex, status, Collections.singletonMap("error_content", errorContent));
    }

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static <T> T readJson(HttpExchange ex, Class<T> type) throws IOException {
        Reader reader = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8);
        try {
            return gson.fromJson(reader, type);
        } finally {
            reader.close();
        }
    }

    // The decoded query parameters of the request.
    static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(URLDecoder.decode(pair, "UTF-8"), "");
            } else {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
