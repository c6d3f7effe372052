/*
 * Stand-in for the dispatch server that HeartBeatService talks to, which can't be had here. It
 * listens on 127.0.0.1 and serves the three requests the service sends: the provider's status,
 * the provider's location as a JSON Patch, and the end of the session. It prints every request.
 *
 *   DispatchServer PORT STATUS_KEY
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {

    /** Every line printed, in order, for a caller that reads what arrived. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final String statusKey;
    private final JSONObject providerDocument = new JSONObject();
    private boolean sessionOpen = true;

    public DispatchServer(int port, String statusKey) throws IOException, JSONException {
        this.statusKey = statusKey;
        providerDocument.put("geo", JSONObject.NULL);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        print(method + " " + path + " application=" + exchange.getRequestHeaders().getFirst("application")
                + " version=" + exchange.getRequestHeaders().getFirst("version")
                + " cookie=" + exchange.getRequestHeaders().getFirst("cookie")
                + (body.isEmpty() ? "" : " body=" + body));

        int code = 200;
        String answer = "";
        try {
            if (!sessionOpen) {
                code = 401;
            } else if (method.equals("GET") && path.equals("/provider/status")) {
                answer = new JSONObject().put("status", new JSONObject().put("key", statusKey)).toString();
            } else if (method.equals("PUT") && path.equals("/provider")) {
                code = applyPatch(new JSONArray(body));
                print("geo " + providerDocument.get("geo"));
            } else if (method.equals("DELETE") && path.equals("/session")) {
                sessionOpen = false;
                print("session ended");
            } else {
                code = 404;
            }
        } catch (Exception e) {
            code = 400;
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Applies JSON Patch replace operations on members of the provider document (RFC 6902). */
    private int applyPatch(JSONArray patch) throws Exception {
        // Only the replace operation on a top-level member is handled. The leading slash is cut
        // and the rest used as a member name with no ~0 or ~1 unescaping. RFC 6902 also defines
        // add, remove, move, copy and test and allows nested paths. Anything else gets 422 here.
        for (int i = 0; i < patch.length(); i++) {
            JSONObject operation = patch.getJSONObject(i);
            String member = operation.getString("path").substring(1);
            if (!operation.getString("op").equals("replace") || !providerDocument.has(member)) {
                return 422;
            }
            providerDocument.put(member, operation.get("value"));
        }
        return 200;
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("dispatch server on 127.0.0.1:" + server.port() + ", status key " + args[1]);
    }
}
