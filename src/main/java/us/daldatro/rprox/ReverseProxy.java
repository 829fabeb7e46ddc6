/*
 * Terminates TLS for incoming connections and relays each HTTP exchange to a backend URL chosen by
 * the Host header. The constructor loads every certificate chain and PKCS#8 key named in
 * Main.config, builds an SSLContext around DomainKeyManager, binds the listener and starts
 * acceptConnections on a daemon thread. Each accepted socket is counted per client address and
 * served on its own thread: handleConnection reads and checks the request head, connects to the
 * route, forwards the head, then two copy loops move bytes each way until one side closes. The
 * connections set and the per-address counts are shared by these threads and by stop().
 */
package us.daldatro.rprox;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * HTTPS reverse proxy: terminates TLS with the mapped PEM certificates and passes each request to
 * the route its Host names. Listening starts in the constructor; accepting and serving run on
 * daemon threads until stop().
 */
public class ReverseProxy {
    private final SSLServerSocket serverSocket;
    /**
     * Every open client and backend socket, so stop() can close them all; close() removes each
     * socket as it goes.
     */
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    /**
     * Live connection count per client address; release() removes an entry instead of leaving it
     * at zero, so the map only holds addresses with open connections.
     */
    private final Map<String, Integer> connectionsFromIP = new ConcurrentHashMap<>();
    private final RProxController controller = new RProxController();

    /**
     * Throws when a certificate or key cannot be read or the port cannot be bound.
     */
    public ReverseProxy() throws Exception {
        // Both maps keep insertion order, so the first certPaths entry becomes the certificate
        // DomainKeyManager serves when SNI names no known domain.
        Map<String, X509Certificate[]> chains = new LinkedHashMap<>();
        Map<String, PrivateKey> keys = new LinkedHashMap<>();
        // Each certPaths key needs a keyPaths entry under the same name, since the key file is
        // looked up by that key.
        for (Map.Entry<String, String> entry : Main.config.certPaths.entrySet()) {
            X509Certificate[] chain;
            try (FileInputStream certStream = new FileInputStream(entry.getValue())) {
                chain = CertificateFactory.getInstance("X.509")
                        .generateCertificates(certStream).toArray(new X509Certificate[0]);
            }
            // generateCertificates gives an empty result for a file with no certificate, and
            // chain[0] below must exist.
            if (chain.length == 0) {
                throw new IOException("No certificate in " + entry.getValue());
            }
            String pem = Files.readString(Path.of(Main.config.keyPaths.get(entry.getKey())));
            // Strips the BEGIN/END armor lines and decodes the rest; the MIME decoder skips the
            // line breaks. The bytes must be PKCS#8, as in a file headed BEGIN PRIVATE KEY.
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            // The key algorithm comes from the leaf certificate's public key, so an RSA
            // certificate needs an RSA key; choose() later compares this algorithm with the key
            // type the handshake asks for.
            keys.put(entry.getKey(), KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(der)));
            chains.put(entry.getKey(), chain);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source leave the JDK defaults in place.
        context.init(new KeyManager[]{new DomainKeyManager(chains, keys)}, null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(
                Main.config.port, Main.config.proxyBacklog, InetAddress.getByName(Main.config.bindIP));
        // Accepting runs in the background, so the constructor returns as soon as the listener is
        // bound.
        startThread(this::acceptConnections);
        controller.logAction("PROXY", "Reverse Proxy started on port " + Main.config.port);
    }

    /**
     * Daemon threads do not keep the JVM alive, so a proxy that was never stopped does not block
     * exit.
     */
    private static void startThread(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptConnections() {
        // stop() closes the listener; accept() then throws, and this check ends the loop.
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                String ip = client.getInetAddress().getHostAddress();
                // merge counts this connection first; past the limit, release() undoes that count,
                // so a refused connection leaves the tally as it was. Example: limit 1 with one
                // open connection from the address: merge gives 2, 2 > 1, release brings it back
                // to 1.
                if (connectionsFromIP.merge(ip, 1, Integer::sum) > Main.config.maxConnectionsFromIP) {
                    release(ip);
                    client.close();
                    controller.logAction("PROXY", "Refused connection from " + ip + ": too many connections");
                    continue;
                }
                // Registered before its thread starts so stop() can close it even while the head
                // is still being read.
                connections.add(client);
                startThread(() -> handleConnection(client, ip));
            } catch (IOException e) {
                // Skips logging the exception that stop() causes by closing the listener.
                if (!serverSocket.isClosed()) {
                    controller.logAction("PROXY", "Accept error: " + e.getMessage());
                }
            }
        }
    }

    private void handleConnection(Socket client, String ip) {
        Socket target = null;
        try {
            // The timeout covers every read on the client, including the TLS handshake, which runs
            // on the first read, and the later relay; a client silent that long ends the exchange.
            client.setSoTimeout(Main.config.incomingProxyTimeout);
            // This same buffered stream is handed to the relay below, because it may already hold
            // body bytes read past the head that a fresh getInputStream() would not return.
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] head = readHead(in);
            // readHead returns null for both the size limit and the header-count limit, so both
            // answer 431.
            if (head == null) {
                sendError(out, 431, "Request Header Fields Too Large");
                controller.logAction("PROXY", "Request from " + ip + " refused: header too large");
                return;
            }
            String host = "";
            long contentLength = 0;
            // ISO-8859-1 maps each byte to one char, so any head decodes without loss. A line with
            // no colon, such as the request line, gets an empty name and matches neither header.
            for (String line : new String(head, StandardCharsets.ISO_8859_1).split("\r\n")) {
                int colon = line.indexOf(':');
                String name = colon > 0 ? line.substring(0, colon).trim() : "";
                if (name.equalsIgnoreCase("Host")) {
                    // The port is cut off so routes are keyed by host name alone: "app.test:8443"
                    // becomes "app.test". Without a Host header the name stays empty.
                    host = line.substring(colon + 1).trim().replaceFirst(":\\d+$", "");
                } else if (name.equalsIgnoreCase("Content-Length")) {
                    // A value that is not a number throws here; the outer catch logs it and the
                    // connection closes without an answer.
                    contentLength = Long.parseLong(line.substring(colon + 1).trim());
                }
            }
            // Only the declared length is checked; the body is never read here, it is relayed as
            // it arrives.
            if (contentLength > Main.config.maxRequestBodySize) {
                sendError(out, 413, "Payload Too Large");
                controller.logAction("PROXY", "Request from " + ip + " for " + host + " refused: body too large");
                return;
            }
            // Hosts missing from routes are relayed to defaultProxyError rather than refused.
            String targetURL = Main.config.routes.getOrDefault(host, Main.config.defaultProxyError);
            try {
                target = connect(URI.create(targetURL));
            } catch (Exception e) {
                controller.logAction("PROXY", "Request from " + ip + " for " + host + " -> " + targetURL + " failed: " + e.getMessage());
                // With sendErrorResponses off, the client only sees the connection close.
                if (Main.config.sendErrorResponses) {
                    sendError(out, 502, "Bad Gateway");
                }
                return;
            }
            controller.logAction("PROXY", "Request from " + ip + " for " + host + " -> " + targetURL);
            connections.add(target);
            // target is assigned twice and so cannot be captured by the lambda; this final copy
            // can.
            Socket backend = target;
            // The head goes out unchanged, Host header included.
            backend.getOutputStream().write(head);
            // Client-to-backend runs on a new thread while this thread copies backend-to-client;
            // whichever copy ends first closes both sockets, which makes the other one's read fail
            // and end too.
            startThread(() -> copy(in, backend, client));
            copy(backend.getInputStream(), client, backend);
        } catch (Exception e) {
            controller.logAction("PROXY", "Connection error from " + ip + ": " + e.getMessage());
        } finally {
            // Runs once for each accepted connection, matching the single merge in
            // acceptConnections; closing sockets that copy already closed does nothing more.
            release(ip);
            close(client);
            close(target);
        }
    }

    private void release(String ip) {
        // Returning null from computeIfPresent removes the entry, so a count never rests at zero.
        connectionsFromIP.computeIfPresent(ip, (address, count) -> count > 1 ? count - 1 : null);
    }

    /**
     * Reads up to the blank line that ends the request head. Returns null when it is longer than
     * maxRequestSize or has more than maxHeaders header lines.
     */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int lines = 0;
        int lineLength = 0;
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            // Checked after each byte, so at most maxRequestSize + 1 bytes are read. Example: with
            // a limit of 100, writing the 101st byte returns null.
            if (head.size() > Main.config.maxRequestSize) {
                return null;
            }
            // lineLength counts bytes since the last newline, a trailing CR included, so an empty
            // line has length 0 (bare LF) or 1 (CRLF) and ends the head.
            if (b != '\n') {
                lineLength++;
            } else if (lineLength <= 1) {
                return head.toByteArray();
            } else if (++lines > Main.config.maxHeaders + 1) {
                return null;
            } else {
                lineLength = 0;
            }
        }
        // End of stream before the blank line is treated as an error, not as a short head.
        throw new IOException("Connection closed before the request head ended");
    }

    private static Socket connect(URI uri) throws IOException {
        // Any scheme other than https, plain http included, is dialed as plain TCP.
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : https ? 443 : 80;
        Socket socket = new Socket();
        // targetTimeout bounds only the connect; no read timeout is set on this socket here.
        socket.connect(new InetSocketAddress(uri.getHost(), port), Main.config.targetTimeout);
        if (https) {
            // TLS is layered on the already connected socket, with the target host passed for SNI;
            // autoClose true means closing the TLS socket also closes the plain one.
            return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, uri.getHost(), port, true);
        }
        return socket;
    }

    /**
     * Copies from one side to the other until either closes, then closes both.
     */
    private void copy(InputStream in, Socket to, Socket from) {
        // bufferSize bounds each read; every chunk is flushed at once so small answers are not
        // held back.
        byte[] buffer = new byte[Main.config.bufferSize];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // Either side closed or timed out; the exchange ends.
        } finally {
            close(to);
            close(from);
        }
    }

    private static void sendError(OutputStream out, int code, String reason) throws IOException {
        // Content-Length uses the string length, which equals the byte count because ISO-8859-1
        // writes one byte per char.
        String body = "<html><body><h1>" + code + " " + reason + "</h1></body></html>";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/html\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private void close(Socket socket) {
        if (socket != null) {
            // Removed before closing so the set only tracks sockets still in use.
            connections.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    /**
     * Closes the listener and every open connection. A second call does nothing.
     */
    public void stop() {
        // A closed listener is the only stopped flag, which makes a second call return here.
        if (serverSocket.isClosed()) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // Closing anyway.
        }
        // The ConcurrentHashMap key set allows the removal close() does during forEach. Closing
        // each socket makes its copy loop's read fail, ending every connection thread.
        connections.forEach(this::close);
        controller.logAction("PROXY", "Reverse Proxy stopped");
    }

    /**
     * Serves the certificate of the domain the client names by SNI, else the first mapping's.
     */
    private static class DomainKeyManager extends X509ExtendedKeyManager {
        private final Map<String, X509Certificate[]> chains;
        private final Map<String, PrivateKey> keys;

        DomainKeyManager(Map<String, X509Certificate[]> chains, Map<String, PrivateKey> keys) {
            this.chains = chains;
            this.keys = keys;
        }

        private String choose(String keyType, SSLSession session) {
            // The first key in insertion order is the fallback; an empty map gives no alias.
            String alias = keys.isEmpty() ? null : keys.keySet().iterator().next();
            if (session instanceof ExtendedSSLSession) {
                // When several requested names are mapped, the last one listed wins.
                for (SNIServerName name : ((ExtendedSSLSession) session).getRequestedServerNames()) {
                    if (name instanceof SNIHostName && keys.containsKey(((SNIHostName) name).getAsciiName())) {
                        alias = ((SNIHostName) name).getAsciiName();
                    }
                }
            }
            // The alias is offered only for the key type the handshake asks about, such as RSA or
            // EC; null tells the JSSE there is no key of that type, so it may try another.
            return alias != null && keys.get(alias).getAlgorithm().equals(keyType) ? alias : null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            // getHandshakeSession is the session being negotiated, which carries the client's SNI
            // names; any other socket gets a null session and so the first mapping.
            return choose(keyType, socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return choose(keyType, engine.getHandshakeSession());
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return chains.get(alias);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return keys.get(alias);
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            // Lists every alias whatever keyType or issuers are asked for.
            return keys.keySet().toArray(new String[0]);
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            // This manager serves only the server side, so it offers no client aliases.
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
