/*
 * Runs a UDP listener that reads each datagram as text, pulls a host name out of it, and replies
 * with one text line naming a configured route or the upstream server. Main constructs it, which
 * binds the socket, then calls start on a background thread. That thread blocks in receive until
 * stop closes the socket. Each event is printed to the console, added to the module logs kept in
 * Main, and passed to a new controller's logAction.
 */
package us.daldatro.rprox;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class DNSServer {
    private DatagramSocket socket;
    private boolean running = false;

    /**
     * Binding in the constructor makes an unusable dnsPort fail here rather than in start. It
     * listens on all interfaces.
     */
    public DNSServer() throws IOException {
        socket = new DatagramSocket(Main.config.dnsPort, InetAddress.getByName("0.0.0.0"));
    }

    public void start() throws IOException {
        running = true;
        String timeStamp = Main.config.getSDF().format(new Date());
        String logMessage = "[" + timeStamp + "] [DNS] DNS Server started on port " + Main.config.dnsPort;
        System.out.println(logMessage);
        // Each log sink is looked up on use because Main registers them separately. A missing
        // entry skips only that sink.
        if (Main.modulesLogs.containsKey(Modules.DNS)) {
            Main.modulesLogs.get(Modules.DNS).addLog(timeStamp, logMessage);
        }
        if (Main.modulesLogs.containsKey(Modules.UI)) {
            Main.modulesLogs.get(Modules.UI).addLog(timeStamp, logMessage);
        }
        RProxController controller = new RProxController();
        controller.logAction("DNS", "DNS Server started on port " + Main.config.dnsPort);

        // One buffer is reused for every packet and only getLength bytes are read. Datagrams
        // longer than 1024 bytes are cut off by receive.
        byte[] buffer = new byte[1024];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // Blocks until a datagram arrives. After stop closes the socket this call throws, so
            // the loop ends by exception rather than by the running flag.
            socket.receive(packet);

            String receivedData = new String(packet.getData(), 0, packet.getLength());
            String dnsResponse = handleDNSRequest(receivedData);

            // getBytes with no argument encodes with the platform default charset.
            byte[] responseData = dnsResponse.getBytes();
            DatagramPacket responsePacket = new DatagramPacket(responseData, responseData.length, packet.getAddress(), packet.getPort());
            socket.send(responsePacket);

            // Log the request and response
            timeStamp = Main.config.getSDF().format(new Date());
            // Per-request lines go to the console and the DNS log only, not to the UI log.
            logMessage = "[" + timeStamp + "] [DNS] Handled DNS request from " + packet.getAddress().getHostAddress() + ": " + receivedData;
            System.out.println(logMessage);
            if (Main.modulesLogs.containsKey(Modules.DNS)) {
                Main.modulesLogs.get(Modules.DNS).addLog(timeStamp, logMessage);
            }
            controller.logAction("DNS", "Handled DNS request from " + packet.getAddress().getHostAddress() + ": " + receivedData);
        }
    }

    /**
     * An exact DNSroutes match on the extracted host wins. Otherwise any non-empty upstreamDNS
     * produces the forwarding line, so the no-record reply appears only when upstreamDNS is empty.
     */
    private String handleDNSRequest(String request) {
        String host = extractHostFromDNSRequest(request);

        // Check if there's a custom route for this host
        if (Main.config.DNSroutes.containsKey(host)) {
            return "DNS response for " + host + " -> " + Main.config.DNSroutes.get(host);
        } else if (!Main.config.upstreamDNS.isEmpty()) {
            // If no custom route, forward to upstream DNS
            return "DNS forwarded to upstream " + Main.config.upstreamDNS;
        }
        return "DNS response: No record for " + host;
    }

    private String extractHostFromDNSRequest(String request) {
        // Extract hostname from the DNS request
        // This is a simplified parsing, real DNS requests need more complex handling
        int start = request.indexOf(" ") + 1;
        // The host is the text between the first and second spaces. For "query example.com A",
        // start is 6 and end is 17, giving "example.com". With no space, start becomes 0 and end
        // is -1, so the result is "unknown".
        int end = request.indexOf(" ", start);
        return end > start ? request.substring(start, end) : "unknown";
    }

    public void stop() {
        // The closed-socket check makes a second stop do nothing. Closing comes last, after
        // logging, and it wakes the receive blocked in start.
        if (socket != null && !socket.isClosed()) {
            running = false;
            String timeStamp = Main.config.getSDF().format(new Date());
            String logMessage = "[" + timeStamp + "] [DNS] DNS Server stopped";
            System.out.println(logMessage);
            if (Main.modulesLogs.containsKey(Modules.DNS)) {
                Main.modulesLogs.get(Modules.DNS).addLog(timeStamp, logMessage);
            }
            if (Main.modulesLogs.containsKey(Modules.UI)) {
                Main.modulesLogs.get(Modules.UI).addLog(timeStamp, logMessage);
            }
            RProxController controller = new RProxController();
            controller.logAction("DNS", "DNS Server stopped");
            socket.close();
        }
    }
}
