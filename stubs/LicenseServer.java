package de.talroto.kreativcenter;

import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence service (https://www.license-service.example), which can't be had
 * here: HTTPS on port 443 of 127.0.0.2, where the hosts file points its name. It takes the POSTs
 * under /api/licenses/ and always refuses them with 403 and a JSON body saying so; it grants
 * nothing.
 */
public class LicenseServer {
    public static void start() throws Exception {
        HttpsServer server = UpdateServer.https("127.0.0.2");
        server.createContext("/api/licenses/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"ok\":false,\"error\":\"Freischaltung abgelehnt: " + exchange.getRequestURI().getPath()
                    + " ist hier nicht verfügbar.\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 403 : 405, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
