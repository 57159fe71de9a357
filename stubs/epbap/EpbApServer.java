/*
 * Stand-in for the EPB AP server's OtherServlet?method=youzanapi and the Youzan shop behind it,
 * neither of which can be had here; used by the tests and the example. It serves the coupons and
 * customers of data.json beside it, keeps clear-offs in memory and accepts only the client id,
 * secret and grant id named there. Start: EpbApServer [port] (0 or none for any free port).
 */
package epbap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EpbApServer {

    private static final List<String> API_TYPES = Arrays.asList("queryCoupon", "clearOffCoupon", "getCustomer");

    private final JSONObject data;
    private final Set<String> clearedOff = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public EpbApServer(int port) throws IOException {
        try (InputStream in = EpbApServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new JSONTokener(in));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().endsWith("/OtherServlet")
                || query == null || !Arrays.asList(query.split("&")).contains("method=youzanapi")) {
            send(exchange, 404, "text/plain;charset=UTF-8", "No servlet answers " + exchange.getRequestURI());
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(new JSONTokener(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            send(exchange, 400, "text/plain;charset=UTF-8", "Request body is not JSON: " + e.getMessage());
            return;
        }
        String apiType = request.optString("apiType");
        if (!API_TYPES.contains(apiType)) {
            send(exchange, 400, "text/plain;charset=UTF-8", "Unknown apiType: " + apiType);
            return;
        }
        JSONObject answer;
        if (!data.getString("clientId").equals(request.optString("clientId"))
                || !data.getString("clientSecret").equals(request.optString("clientSecret"))
                || !data.getString("grantId").equals(request.optString("grantId"))) {
            answer = refuse(401, "Client id, client secret or grant id is not accepted");
        } else if ("getCustomer".equals(apiType)) {
            answer = customers(request);
        } else {
            answer = coupon("clearOffCoupon".equals(apiType), request.optString("couponNo"));
        }
        send(exchange, 200, "application/json;charset=UTF-8", answer.toString());
    }

    private JSONObject coupon(boolean clearOff, String couponNo) {
        JSONObject coupon = data.getJSONObject("coupons").optJSONObject(couponNo);
        if (coupon == null) {
            return refuse(404, "Coupon " + couponNo + " does not exist");
        }
        if (clearOff ? !clearedOff.add(couponNo) : clearedOff.contains(couponNo)) {
            return refuse(409, "Coupon " + couponNo + " is already cleared off");
        }
        JSONObject result = new JSONObject().put("code", couponNo);
        return success(clearOff ? result : result.put("coupon", coupon));
    }

    private JSONObject customers(JSONObject request) {
        int pageNo, pageSize;
        long begin, end;
        try {
            pageNo = Integer.parseInt(request.optString("pageNo"));
            pageSize = Integer.parseInt(request.optString("pageSize"));
            begin = Long.parseLong(request.optString("lBeginTime"));
            end = Long.parseLong(request.optString("lEndTime"));
        } catch (NumberFormatException e) {
            return refuse(400, "pageNo, pageSize, lBeginTime and lEndTime must be numbers");
        }
        if (pageNo < 1 || pageSize < 1) {
            return refuse(400, "pageNo and pageSize start at 1");
        }
        List<JSONObject> window = new ArrayList<>();
        for (Object customer : data.getJSONArray("customers")) {
            long createdAt = ((JSONObject) customer).getLong("created_at");
            if (createdAt >= begin && createdAt <= end) {
                window.add((JSONObject) customer);
            }
        }
        window.sort(Comparator.comparingLong(customer -> customer.getLong("created_at")));
        int from = (int) Math.min((long) (pageNo - 1) * pageSize, window.size());
        int to = (int) Math.min((long) from + pageSize, window.size());
        return success(new JSONObject().put("total", window.size()).put("items", window.subList(from, to)));
    }

    private static JSONObject success(JSONObject result) {
        return new JSONObject().put("code", 200).put("success", true).put("data", result);
    }

    private static JSONObject refuse(int code, String message) {
        return new JSONObject().put("code", code).put("success", false).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        EpbApServer server = new EpbApServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("EPB AP stand-in: http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getPort() + "/EPB_AP/EPB_AP?wsdl");
    }
}
