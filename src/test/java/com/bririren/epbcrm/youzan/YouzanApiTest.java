/*
 * Runs the three YouzanApi jobs against an EpbApServer on a free loopback port and checks the maps
 * they return, where MSG_ID is OK for success, "200" for a refusal in an answered request or FAIL
 * for a failed transport, and MSG carries the data or the text. A new server is started before
 * each test and stopped after it, so a coupon cleared off in one test is not cleared off in the
 * next. The last test checks that the two release helpers accept null and survive a failing close.
 */
package com.bririren.epbcrm.youzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import epbap.EpbApServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class YouzanApiTest {

    private EpbApServer server;
    private String epbApUrl;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; getPort reads the port actually bound, which
        // the URL then names.
        server = new EpbApServer(0);
        epbApUrl = "http://127.0.0.1:" + server.getPort() + "/EPB_AP/EPB_AP?wsdl";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Map<String, Object> query(String url, String couponNo) {
        return YouzanApi.queryCoupon(url, "", "demo-client", "demo-secret", "10001", "POS01", couponNo, "u1");
    }

    private static Map<String, Object> clearOff(String url, String couponNo) {
        return YouzanApi.clearOffCoupon(url, "", "demo-client", "demo-secret", "10001", "POS01", "D1", couponNo, "u1");
    }

    private static Map<String, Object> customers(String url, String pageNo, String pageSize, String begin, String end) {
        return YouzanApi.getCustomer(url, "", "demo-client", "demo-secret", "10001", pageNo, pageSize, begin, end);
    }

    /** The three jobs against one URL, for the failures that each of them handles on its own. */
    private static List<Map<String, Object>> allJobs(String url) {
        return Arrays.asList(query(url, "C1001"), clearOff(url, "C1001"), customers(url, "1", "10", "0", "1767484800"));
    }

    @Test
    public void queryCouponReturnsTheCouponFields() {
        Map<String, Object> result = query(epbApUrl, "C1001");
        assertEquals(YouzanApi.OK, result.get(YouzanApi.MSG_ID));
        assertEquals("C1001", result.get("id"));
        // BigDecimal.equals compares scale too, so the value must come back as 12.50, not 12.5.
        assertEquals(new BigDecimal("12.50"), result.get("value"));
        assertEquals(2001L, result.get("coupon_group_id"));
        assertEquals(0, result.get("discount"));
        assertEquals(1, result.get("preferential_type"));
    }

    @Test
    public void clearOffSucceedsOnceThenIsRefused() {
        assertEquals(YouzanApi.OK, clearOff(epbApUrl, "C1002").get(YouzanApi.MSG_ID));

        // The second clear-off is refused with MSG_ID "200", not OK, and the server's message in
        // MSG; the lookup after it is refused the same way, which shows the server kept the
        // clear-off.
        Map<String, Object> again = clearOff(epbApUrl, "C1002");
        assertEquals("200", again.get(YouzanApi.MSG_ID));
        assertEquals("Coupon C1002 is already cleared off", again.get(YouzanApi.MSG));
        Map<String, Object> lookup = query(epbApUrl, "C1002");
        assertEquals("200", lookup.get(YouzanApi.MSG_ID));
        assertEquals("Coupon C1002 is already cleared off", lookup.get(YouzanApi.MSG));
    }

    @Test
    public void getCustomerReturnsThePageOfTheWindow() {
        // The window holds CU02, CU03 and CU04; pages of two put CU04 alone on page 2.
        Map<String, Object> result = customers(epbApUrl, "2", "2", "1767312000", "1767484800");
        assertEquals(YouzanApi.OK, result.get(YouzanApi.MSG_ID));
        // For getCustomer, MSG holds the response body as a JSON string instead of separate map
        // entries.
        JSONObject data = new JSONObject((String) result.get(YouzanApi.MSG)).getJSONObject("data");
        // total counts the whole window, not the page; with pages of two, page 2 starts at (2 - 1)
        // * 2 = 2 and ends at min(2 + 2, 3) = 3, so it holds one customer.
        assertEquals(3, data.getInt("total"));
        JSONArray items = data.getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("CU04", items.getJSONObject(0).getString("id"));

        // A page number that does not parse as a number is refused with MSG_ID "200", like the
        // other refusals.
        Map<String, Object> refused = customers(epbApUrl, "one", "2", "0", "0");
        assertEquals("200", refused.get(YouzanApi.MSG_ID));
        assertEquals("pageNo, pageSize, lBeginTime and lEndTime must be numbers", refused.get(YouzanApi.MSG));
    }

    @Test
    public void transportFailuresAreReportedAsFail() throws IOException {
        // Without the ?wsdl ending the URL is requested as given, so the server's 404 body comes
        // back in MSG with FAIL for every job.
        String noServlet = "http://127.0.0.1:" + server.getPort() + "/EPB_AP/EPB_AP";
        for (Map<String, Object> result : allJobs(noServlet)) {
            assertEquals(YouzanApi.FAIL, result.get(YouzanApi.MSG_ID));
            assertEquals("No servlet answers /EPB_AP/EPB_AP", result.get(YouzanApi.MSG));
        }

        // A 5000-character body on status 500 shows that MSG keeps only the first 2000 characters
        // of an error body.
        char[] page = new char[5000];
        Arrays.fill(page, 'x');
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            byte[] body = new String(page).getBytes("UTF-8");
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        bare.start();
        try {
            for (Map<String, Object> result : allJobs("http://127.0.0.1:" + bare.getAddress().getPort() + "/EPB_AP/EPB_AP?wsdl")) {
                assertEquals(YouzanApi.FAIL, result.get(YouzanApi.MSG_ID));
                assertEquals(new String(page, 0, 2000), result.get(YouzanApi.MSG));
            }
        } finally {
            bare.stop(0);
        }

        // Binding port 0 and closing the socket at once leaves a port that is most likely unused,
        // so each connection fails; only MSG_ID is checked here.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        for (Map<String, Object> result : allJobs("http://127.0.0.1:" + freePort + "/EPB_AP/EPB_AP?wsdl")) {
            assertEquals(YouzanApi.FAIL, result.get(YouzanApi.MSG_ID));
        }
    }

    @Test
    public void releaseHelpersIgnoreNullAndCloseWhatTheyAreGiven() throws IOException {
        YouzanApi.realseCloseableHttpResponse(null);
        YouzanApi.realseCloseableHttpClient(null);

        AtomicBoolean closed = new AtomicBoolean();
        // The proxy answers every call by throwing IOException and records whether that call was
        // close, so the test passes only if the helper calls close and does not let the failure
        // escape.
        CloseableHttpResponse response = (CloseableHttpResponse) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {CloseableHttpResponse.class}, (proxy, method, args) -> {
                closed.set("close".equals(method.getName()));
                throw new IOException("close fails");
            });
        YouzanApi.realseCloseableHttpResponse(response);
        assertTrue(closed.get());

        // A released client refuses execute with IllegalStateException, which is how the test
        // tells that the helper closed it.
        CloseableHttpClient client = HttpClients.createDefault();
        YouzanApi.realseCloseableHttpClient(client);
        try {
            client.execute(new HttpGet(epbApUrl));
            throw new AssertionError("a released client still executes");
        } catch (IllegalStateException expected) {
            // the connection pool is shut down
        }
    }
}
