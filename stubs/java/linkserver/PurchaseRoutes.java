// Stand-in for the link server, its purchase part: a plain in-memory stand-in that LinkServer
// hands every /purchase/ path to. Receipts are refused until a test's own call accepts one.
package linkserver;

import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends each request to a handler chosen by HTTP method and path, turns the link_auth_token into a
 * user id through LinkServer, and answers 404 for any other route. POST
 * /purchase/orders/identifier stores an order in memory under a random UUID, together with its
 * user and payload. POST /purchase/orders takes that id as its payload. It returns the stored
 * payload as game_info only to the same user, and only after acceptReceipt has set 200 or 201,
 * which becomes the response code. The enabled flag gates only these two routes, failing them with
 * 503. Birth year and month are kept per user, and child is true while whole months since the
 * birth month, divided by 12, stay under 20.
 */
public class PurchaseRoutes {

    /** Body of POST /purchase/orders/identifier and POST /purchase/orders (fields read here). */
    static class OrderBody {
        @SerializedName("link_auth_token")
        String linkAuthToken;
        @SerializedName("payload")
        String payload;
    }

    static class AgesBody {
        @SerializedName("link_auth_token")
        String linkAuthToken;
        @SerializedName("year")
        int year;
        @SerializedName("month")
        int month;
    }

    private static class Order {
        final String userId;
        final String payload;
        // 0 until a test accepts the receipt, then 200 (delivered) or 201.
        int acceptedStatus;

        Order(String userId, String payload) {
            this.userId = userId;
            this.payload = payload;
        }
    }

    private final LinkServer server;
    private boolean enabled = true;
    private final Map<String, Order> orders = new HashMap<String, Order>();
    // user id -> {year, month}
    private final Map<String, int[]> birthdates = new HashMap<String, int[]>();

    PurchaseRoutes(LinkServer server) {
        this.server = server;
    }

    /** A test's own call: turns the purchase status off (or on again). */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A test's own call: accepts the receipt of this order, answered with status 200 or 201. */
    public synchronized void acceptReceipt(String orderId, int status) {
        if (status != 200 && status != 201) {
            throw new IllegalArgumentException("status must be 200 or 201: " + status);
        }
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("unknown order id: " + orderId);
        }
        order.acceptedStatus = status;
    }

    void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(method) && "/purchase/orders/identifier".equals(path)) {
            OrderBody body = LinkServer.readJson(ex, OrderBody.class);
            if (body == null) {
                LinkServer.sendError(ex, 400, "request/invalid");
            } else {
                postOrderId(ex, server.userIdForToken(body.linkAuthToken), body.payload);
            }
        } else if ("POST".equals(method) && "/purchase/orders".equals(path)) {
            OrderBody body = LinkServer.readJson(ex, OrderBody.class);
            if (body == null) {
                LinkServer.sendError(ex, 400, "request/invalid");
            } else {
                postReceipt(ex, server.userIdForToken(body.linkAuthToken), body.payload);
            }
        } else if ("GET".equals(method) && "/purchase/status".equals(path)) {
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("enabled", isEnabled());
            LinkServer.sendJson(ex, 200, answer);
        } else if ("GET".equals(method) && "/purchase/ages/child".equals(path)) {
            getChild(ex, server.userIdForToken(LinkServer.query(ex).get("link_auth_token")));
        } else if ("POST".equals(method) && "/purchase/ages".equals(path)) {
            AgesBody body = LinkServer.readJson(ex, AgesBody.class);
            if (body == null) {
                LinkServer.sendError(ex, 400, "request/invalid");
            } else {
                postAges(ex, server.userIdForToken(body.linkAuthToken), body.year, body.month);
            }
        } else if ("GET".equals(method) && "/purchase/ages/birthdate".equals(path)) {
            getBirthdate(ex, server.userIdForToken(LinkServer.query(ex).get("link_auth_token")));
        } else {
            LinkServer.sendError(ex, 404, "not_found");
        }
    }

    private void postOrderId(HttpExchange ex, String userId, String payload) throws IOException {
        if (!isEnabled()) {
            LinkServer.sendError(ex, 503, "purchase/disabled");
        } else if (userId == null) {
            LinkServer.sendError(ex, 404, "link_user/not_found");
        } else {
            String orderId = UUID.randomUUID().toString();
            synchronized (this) {
                orders.put(orderId, new Order(userId, payload));
            }
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("id", orderId);
            LinkServer.sendJson(ex, 200, answer);
        }
    }

    private void postReceipt(HttpExchange ex, String userId, String orderId) throws IOException {
        Order order;
        int status;
        synchronized (this) {
            order = orderId == null ? null : orders.get(orderId);
            status = order == null ? 0 : order.acceptedStatus;
        }
        if (!isEnabled()) {
            LinkServer.sendError(ex, 503, "purchase/disabled");
        } else if (userId == null) {
            LinkServer.sendError(ex, 404, "link_user/not_found");
        } else if (order == null || !order.userId.equals(userId)) {
            LinkServer.sendError(ex, 404, "purchase/order_not_found");
        } else if (status == 0) {
            LinkServer.sendError(ex, 400, "purchase/incorrect_receipt");
        } else {
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("game_info", order.payload);
            LinkServer.sendJson(ex, status, answer);
        }
    }

    private void getChild(HttpExchange ex, String userId) throws IOException {
        int[] birth = birthdateOf(userId);
        if (userId == null) {
            LinkServer.sendError(ex, 404, "link_user/not_found");
        } else if (birth == null) {
            LinkServer.sendError(ex, 400, "purchase/age_not_registered");
        } else {
            sendAge(ex, birth);
        }
    }

    private void postAges(HttpExchange ex, String userId, int year, int month) throws IOException {
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH) + 1;
        if (userId == null) {
            LinkServer.sendError(ex, 404, "link_user/not_found");
        } else if (month < 1 || month > 12 || year < 1900
                || year > nowYear || (year == nowYear && month > nowMonth)) {
            LinkServer.sendError(ex, 400, "purchase/invalid_birthdate");
        } else {
            int[] birth = new int[] {year, month};
            synchronized (this) {
                birthdates.put(userId, birth);
            }
            sendAge(ex, birth);
        }
    }

    private void getBirthdate(HttpExchange ex, String userId) throws IOException {
        int[] birth = birthdateOf(userId);
        if (userId == null) {
            LinkServer.sendError(ex, 404, "link_user/not_found");
        } else if (birth == null) {
            LinkServer.sendError(ex, 400, "purchase/birthdate_not_registered");
        } else {
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("year", birth[0]);
            answer.put("month", birth[1]);
            LinkServer.sendJson(ex, 200, answer);
        }
    }

    /** Child: under 20 years old at today's date, counting whole months from the birth month. */
    private static void sendAge(HttpExchange ex, int[] birth) throws IOException {
        Calendar now = Calendar.getInstance();
        int months = (now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) - (birth[0] * 12 + birth[1]);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("child", months / 12 < 20);
        LinkServer.sendJson(ex, 200, answer);
    }

    private synchronized boolean isEnabled() {
        return enabled;
    }

    private synchronized int[] birthdateOf(String userId) {
        return userId == null ? null : birthdates.get(userId);
    }
}
