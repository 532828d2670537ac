package de.talroto.kreativcenter;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server (https://updates.example/downloads/), which can't be had here:
 * HTTPS on port 443 of 127.0.0.1, where the hosts file that the build makes points updates.example.
 * It serves the files of the folder named by the system property "updates" under /downloads/, and
 * answers 404 for anything that is not there.
 */
public class UpdateServer {
    public static void start() throws Exception {
        HttpsServer server = https("127.0.0.1");
        server.createContext("/downloads/", exchange -> {
            String folder = System.getProperty("updates", "");
            String name = exchange.getRequestURI().getPath().substring("/downloads/".length());
            File file = new File(folder, name);
            if (folder.isEmpty() || name.isEmpty() || name.contains("/") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** An HTTPS server on port 443 of this address, with the certificate the build made. */
    static HttpsServer https(String address) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }
}
