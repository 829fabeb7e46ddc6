/*
 * Runs the proxy in front of two local HTTP servers, one reached through a named route and one as
 * the default route, and talks to it over TLS with the test certificate. startProxy builds a fresh
 * Main.config and proxy before each test, and stopAll shuts them down with both backends. The
 * tests cover routing by Host, the 502 for a dead route, the 431, 413 and per-address limits, and
 * refusing to start with a missing key file.
 */
package us.daldatro.rprox;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ReverseProxyTest {
    private HttpServer routed;
    private HttpServer fallback;
    private ReverseProxy proxy;

    /**
     * Resources become file paths because the proxy reads certificates and keys from the file
     * system.
     */
    static String resource(String name) throws Exception {
        return Path.of(ReverseProxyTest.class.getResource("/" + name).toURI()).toString();
    }

    /**
     * Binds port 0 to get a free port and releases it for the caller.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HttpServer backend(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @BeforeEach
    void startProxy() throws Exception {
        routed = backend("routed page");
        fallback = backend("fallback page");
        Main.config = new Configuration();
        Main.config.port = freePort();
        Main.config.bindIP = "127.0.0.1";
        Main.config.certPaths.put("localhost", resource("localhost-cert.pem"));
        Main.config.keyPaths.put("localhost", resource("localhost-key.pem"));
        Main.config.routes.put("app.test", "http://127.0.0.1:" + routed.getAddress().getPort());
        // Nothing listens on a port just freed, so connecting there fails and, with
        // sendErrorResponses on, yields a 502.
        Main.config.routes.put("down.test", "http://127.0.0.1:" + freePort());
        // Hosts missing from routes go to this backend.
        Main.config.defaultProxyError = "http://127.0.0.1:" + fallback.getAddress().getPort();
        Main.config.sendErrorResponses = true;
        proxy = new ReverseProxy();
    }

    @AfterEach
    void stopAll() {
        proxy.stop();
        routed.stop(0);
        fallback.stop(0);
    }

    /**
     * Connects over TLS for localhost, trusting only the test certificate.
     */
    private static SSLSocket open() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (FileInputStream cert = new FileInputStream(resource("localhost-cert.pem"))) {
            trust.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", Main.config.port);
        SSLParameters parameters = socket.getSSLParameters();
        // SNI localhost makes the proxy's key manager pick the localhost mapping.
        parameters.setServerNames(List.of(new SNIHostName("localhost")));
        socket.setSSLParameters(parameters);
        // Ten seconds bounds each read, so a stuck proxy fails the test.
        socket.setSoTimeout(10000);
        return socket;
    }

    /**
     * Sends a request head (and body) and returns the whole answer.
     */
    private static String send(String request) throws Exception {
        try (SSLSocket socket = open()) {
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // readAllBytes waits for the proxy to close the connection, which happens once the
            // backend closes or an error answer is sent.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private static String get(String host) throws Exception {
        // Connection: close makes the backend close after one answer, which ends the relay.
        return send("GET / HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n");
    }

    @Test
    void passesRequestsToTheRouteOfTheirHost() throws Exception {
        // The proxy strips the port from Host, so this still matches the app.test route.
        String routedAnswer = get("app.test:" + Main.config.port);
        assertTrue(routedAnswer.startsWith("HTTP/1.1 200") && routedAnswer.endsWith("\r\n\r\nrouted page"), routedAnswer);
        assertTrue(get("other.test").endsWith("\r\n\r\nfallback page"));
        assertTrue(get("down.test").startsWith("HTTP/1.1 502"));
    }

    @Test
    void refusesRequestsBeyondTheLimits() throws Exception {
        // Each head ends where the limit is passed, so the proxy has read all that was sent.
        Main.config.maxHeaders = 2;
        // The request line plus three headers make four lines, one past maxHeaders + 1.
        assertTrue(send("GET / HTTP/1.1\r\nHost: app.test\r\nA: 1\r\nB: 2\r\n").startsWith("HTTP/1.1 431"));
        Main.config.maxRequestSize = 100;
        // 16 bytes of request line, 3 of header name and 82 x's make 101 bytes, one past the limit
        // of 100.
        assertTrue(send("GET / HTTP/1.1\r\nX: " + "x".repeat(82)).startsWith("HTTP/1.1 431"));
        Main.config.maxRequestBodySize = 10;
        // Only the declared length counts: 11 > 10 is refused with no body sent.
        assertTrue(send("POST / HTTP/1.1\r\nHost: app.test\r\nContent-Length: 11\r\n\r\n").startsWith("HTTP/1.1 413"));
        Main.config.maxConnectionsFromIP = 1;
        try (SSLSocket first = open()) {
            // The handshake completes only once the proxy's thread reads from this connection, so
            // by then it is counted; the next connection from the same address is closed before
            // its handshake, which throws.
            first.startHandshake();
            assertThrows(IOException.class, () -> get("app.test"));
        }
    }

    @Test
    void refusesToStartWithAnUnreadableKey() throws Exception {
        // Stops the proxy from startProxy so its port is free; stopAll's later stop() then does
        // nothing.
        proxy.stop();
        // Points the key path at a file that does not exist.
        Main.config.keyPaths.put("localhost", resource("localhost-cert.pem").replace("cert", "missing"));
        assertThrows(Exception.class, ReverseProxy::new);
    }
}
