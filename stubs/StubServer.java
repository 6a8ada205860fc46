/*
 * STAND-IN, not part of the client: the login (subscription) server, the content server and the
 * update server, for trying the client on this machine.
 *
 *   java stubs/StubServer.java login <port>
 *       Answers every login with HTTP 403 and a refusal message. It never accepts a login.
 *   java stubs/StubServer.java content <port> <folder>
 *       Serves the files of <folder> over HTTP (script catalogs, script jars, item icons).
 *   java stubs/StubServer.java update <port> <folder> <keystore.p12> <password>
 *       Serves the files of <folder> over HTTPS with the certificate in the PKCS12 key store.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * main picks a mode from its first argument and binds one root context to an HttpServer, or to an
 * HttpsServer whose TLS context is built from the PKCS12 store's keys with default trust and
 * randomness. Both file modes resolve the request path against the normalized folder and answer
 * 404 for a path outside it or for anything that is not a regular file. Replies are labelled JSON,
 * PNG or octet-stream by file name. The login mode prints each request body with authCode values
 * masked.
 */
public final class StubServer {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StubServer login <port> | content <port> <folder> | update <port> <folder> <keystore.p12> <password>");
            System.exit(2);
        }
        var address = new InetSocketAddress(Integer.parseInt(args[1]));
        HttpServer server;
        switch (args[0]) {
            case "login" -> {
                server = HttpServer.create(address, 0);
                server.createContext("/", StubServer::refuseLogin);
            }
            case "content" -> {
                server = HttpServer.create(address, 0);
                var folder = Path.of(args[2]).toAbsolutePath().normalize();
                server.createContext("/", exchange -> serveFile(exchange, folder));
            }
            case "update" -> {
                var https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls(Path.of(args[3]), args[4].toCharArray())));
                var folder = Path.of(args[2]).toAbsolutePath().normalize();
                https.createContext("/", exchange -> serveFile(exchange, folder));
                server = https;
            }
            default -> throw new IllegalArgumentException("Unknown stand-in: " + args[0]);
        }
        server.start();
        System.out.println(args[0] + " stand-in listening on port " + server.getAddress().getPort());
    }

    private static void refuseLogin(HttpExchange exchange) throws IOException {
        var request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("login refused: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request.replaceAll("\"authCode\":\"[^\"]*\"", "\"authCode\":\"***\""));
        send(exchange, 403, "application/json",
                "{\"message\":\"Login refused: no active subscription.\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(HttpExchange exchange, Path folder) throws IOException {
        var file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        var found = file.startsWith(folder) && Files.isRegularFile(file);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
        if (!found) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        var name = file.getFileName().toString();
        var type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (var output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static SSLContext tls(Path keyStoreFile, char[] password) throws Exception {
        var keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStoreFile)) {
            keyStore.load(input, password);
        }
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        var context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
