/*
 * Starts a DNSServer on a free UDP port and checks the plain-text answers it gives for a routed
 * name, for an unrouted name with an upstream set, and for the same name with none. Main.config is
 * set fresh first, as the server takes its settings from there.
 */
package us.daldatro.rprox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DNSServerTest {

    private static String query(int port, String text) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Five seconds bounds the wait, so a server that never answers fails the test instead
            // of hanging it.
            socket.setSoTimeout(5000);
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void answersRoutedForwardedAndUnknownHosts() throws Exception {
        Main.config = new Configuration();
        // Binding port 0 finds a free port; the socket closes again so the server can bind it.
        try (DatagramSocket free = new DatagramSocket(0)) {
            Main.config.dnsPort = free.getLocalPort();
        }
        Main.config.DNSroutes.put("app.test", "127.0.0.2");
        Main.config.upstreamDNS = "127.0.0.53";
        DNSServer server = new DNSServer();
        new Thread(() -> {
            try {
                server.start();
            } catch (Exception ignored) {
                // stop() closes the socket, which ends start() by throwing.
            }
        }).start();
        try {
            int port = Main.config.dnsPort;
            assertEquals("DNS response for app.test -> 127.0.0.2", query(port, "Q app.test A"));
            assertEquals("DNS forwarded to upstream 127.0.0.53", query(port, "Q other.test A"));
            // The next query expects the no-record answer, so the server reads upstreamDNS for
            // each query, not once at start.
            Main.config.upstreamDNS = "";
            assertEquals("DNS response: No record for other.test", query(port, "Q other.test A"));
        } finally {
            server.stop();
        }
    }
}
