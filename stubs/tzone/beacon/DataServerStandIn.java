package tzone.beacon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data server, which can't be had here: an HTTP server on this machine's port 80
 * (stubs/hosts points data-api.example at it). GET / answers a JSON object; POST /data takes a
 * batch {"ID", "TypeID", "Body": [records]}, keeps its records and answers {"Count": records held}.
 * A test may set {@link #answer} to have it answer that text to every request instead.
 */
public class DataServerStandIn {

    public final List<JSONObject> records = new ArrayList<>();

    public final List<Integer> batches = new ArrayList<>();

    public volatile String answer;

    public volatile int requests;

    private final HttpServer server;

    public DataServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/data")) {
                JSONArray body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "GB2312")).getJSONArray("Body");
                for (int i = 0; i < body.length(); i++) records.add(body.getJSONObject(i));
                batches.add(body.length());
            }
            requests++;
            byte[] answer = (this.answer != null ? this.answer : new JSONObject().put("Count", records.size()).toString()).getBytes("GB2312");
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=gb2312");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }
}
