package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's web back end, on this machine: the update check (key_update_url), the
 * terms-of-use check (key_terms_url) and the terms page the WebView dialogs load
 * (const_term_of_service_url, also with its confirm suffix).
 */
public class WebStub {

    public static final int PORT = 18080;

    public static HttpServer start(int port, int versionCode, int forcedVersionCode) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/update", exchange -> send(exchange, 200, "application/json",
                "{\"versionCode\":" + versionCode + ",\"forcedVersionCode\":" + forcedVersionCode + "}"));
        server.createContext("/terms", exchange -> send(exchange, 200, "text/html; charset=UTF-8",
                "<html><body><h1>Terms of use</h1><p>Voice messages are fetched from the voice-mail server"
                        + " and may be sent to the speech-to-text service when you turn that on.</p></body></html>"));
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: the version code and the forced version code the update check reports. */
    public static void main(String[] args) throws IOException {
        start(PORT, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("web stub on http://localhost:" + PORT);
    }
}
