// Stand-in, not a real product server: the HTTPS part shared by the Thycotic Secret Server and the
// CyberArk vault stand-ins. It listens on loopback only with a self-signed certificate made at start.
package com.bradaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.simple.JSONObject;

/**
 * Hands every request, one at a time, to the subclass's serve() over HTTPS on loopback; the tokens
 * it issues last tokenSeconds and stay in memory until the process ends.
 */
public abstract class StandInServer {
    private final HttpsServer server;
    private final HeldCertificate certificate;
    private final long tokenMillis;
    private final Map<String, Long> tokens = new HashMap<>();
    private int tokensIssued;

    protected StandInServer(int port, long tokenSeconds) throws IOException {
        this.tokenMillis = tokenSeconds * 1000;
        certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build();
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Answers one request; the body has been read, and a reply must be sent with reply(). */
    protected abstract void serve(HttpExchange exchange, String path, Map<String, String> query, String body)
            throws Exception;

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            serve(exchange, exchange.getRequestURI().getPath(), decodeForm(exchange.getRequestURI().getRawQuery()), body);
        } catch (Exception e) {
            reply(exchange, 500, json("message", e.toString()));
        } finally {
            exchange.close();
        }
    }

    protected static Map<String, String> decodeForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    protected static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @SuppressWarnings("unchecked")
    protected static JSONObject json(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    protected String issueToken() {
        String token = java.util.UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + tokenMillis);
        tokensIssued++;
        return token;
    }

    protected boolean validToken(String token) {
        Long expiry = token == null ? null : tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /** How many logons the server has answered with a token. */
    public synchronized int getTokensIssued() {
        return tokensIssued;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getCertificatePem() {
        return certificate.certificatePem();
    }

    public void stop() {
        server.stop(0);
    }
}
