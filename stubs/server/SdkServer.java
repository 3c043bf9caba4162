/*
 * Stand-in for the SDK's back-end server, which can't be had here. Run: java stubs/server/SdkServer.java 8080
 * On 127.0.0.1 it serves the SDK's POSTs and checks each one's "SDKTOKEN <token>:<signature>" as the server does:
 * 200 when both hold, else 401; it prints a line per request: path, verdict, body.
 * Settings (system properties): app.token, app.secret, sys.secret; the SDK's placeholder values by default.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkServer {

    static final String APP_TOKEN = System.getProperty("app.token", "YOUR_APP_TOKEN");
    static final String APP_SECRET = System.getProperty("app.secret", "YOUR_APP_SECRET");
    static final String SYS_SECRET = System.getProperty("sys.secret", "YOUR_SYS_SECRET");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[] {"/api/v1/clients/sync-token", "/api/v1/clients/heartbeat",
                "/api/v1/clients/events"}) {
            server.createContext(path, SdkServer::handle);
        }
        server.start();
        System.out.println("SdkServer listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
        boolean verified = verify(exchange.getRequestHeaders().getFirst("Authorization"),
                exchange.getRequestHeaders().getFirst("X-Date"), url, body);
        int status = verified ? 200 : 401;
        System.out.println(exchange.getRequestURI().getPath() + " " + status + (verified ? " verified " : " refused ")
                + new String(body, StandardCharsets.UTF_8));
        byte[] reply = ("{\"status\":\"" + (verified ? "ok" : "unauthorized") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static boolean verify(String authorization, String date, String url, byte[] body) {
        String prefix = "SDKTOKEN " + APP_TOKEN + ":";
        if (authorization == null || date == null || !authorization.startsWith(prefix)) {
            return false;
        }
        try {
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body));
            String dataToSign = "POST\n" + md5 + "\napplication/json\n" + date + "\n" + url;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((APP_SECRET + SYS_SECRET).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(dataToSign.getBytes(StandardCharsets.UTF_8)));
            return authorization.substring(prefix.length()).equals(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
