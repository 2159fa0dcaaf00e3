/*
 * Forwards ports on the home router through UPnP IGD. The first call that needs the gateway sends
 * an SSDP search, fetches the description at the LOCATION of each reply and takes the first
 * WANIPConnection or WANPPPConnection service. That service's control URL is then cached in
 * gateway. Opening, closing and the external-IP query each post one SOAP action to it. A failed
 * search is not cached, so every later call searches again, and each such search lasts at least
 * one receive timeout.
 */
package valnedor.ecopenlan.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Проброс портов на домашнем роутере по UPnP IGD: роутер ищется через SSDP, порты
 * открываются и закрываются SOAP-запросами к его WANIPConnection (или WANPPPConnection).
 * Ни один метод не бросает исключений: неудача - false или null.
 */
public final class UPnP {

    private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    /**
     * Case-insensitive and multi-line, so the header is found at the start of any line of the
     * reply.
     */
    private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");
    /**
     * Lazy and DOTALL, so each match is exactly one service block even when it spans lines.
     */
    private static final Pattern SERVICE = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL);
    /**
     * Bounds the SSDP receive and both HTTP connect and read.
     */
    private static final int TIMEOUT_MS = 3000;

    /** The gateway found; kept for later calls. Only a successful search is kept. */
    private static Gateway gateway;

    private UPnP() {}

    /**
     * The first call runs discovery and may block for the search timeout.
     */
    public static boolean isUPnPAvailable() {
        return gateway() != null;
    }

    public static boolean openPortTCP(int port) { return map("TCP", port); }

    public static boolean openPortUDP(int port) { return map("UDP", port); }

    public static boolean closePortTCP(int port) { return unmap("TCP", port); }

    public static boolean closePortUDP(int port) { return unmap("UDP", port); }

    /**
     * null when no gateway is found, the action is refused, or the reply has no
     * NewExternalIPAddress element.
     */
    public static String getExternalIP() {
        Gateway g = gateway();
        String reply = g == null ? null : g.call("GetExternalIPAddress", "");
        return reply == null ? null : value(reply, "NewExternalIPAddress");
    }

    /**
     * An empty NewRemoteHost accepts any remote host, and a lease of 0 asks IGD for a mapping
     * without expiry. The result is true only when the gateway answered 200.
     */
    private static boolean map(String protocol, int port) {
        Gateway g = gateway();
        // The same port outside and in, toward this machine's address as the gateway sees it.
        return g != null && g.call("AddPortMapping", "<NewRemoteHost></NewRemoteHost>"
                + "<NewExternalPort>" + port + "</NewExternalPort>"
                + "<NewProtocol>" + protocol + "</NewProtocol>"
                + "<NewInternalPort>" + port + "</NewInternalPort>"
                + "<NewInternalClient>" + g.localAddress + "</NewInternalClient>"
                + "<NewEnabled>1</NewEnabled>"
                + "<NewPortMappingDescription>ECOpenLan " + protocol + "</NewPortMappingDescription>"
                + "<NewLeaseDuration>0</NewLeaseDuration>") != null;
    }

    /**
     * A mapping is named by external port and protocol alone, which are the values map() used.
     */
    private static boolean unmap(String protocol, int port) {
        Gateway g = gateway();
        return g != null && g.call("DeletePortMapping", "<NewRemoteHost></NewRemoteHost>"
                + "<NewExternalPort>" + port + "</NewExternalPort>"
                + "<NewProtocol>" + protocol + "</NewProtocol>") != null;
    }

    /**
     * Synchronized so concurrent callers never run two searches at once, and all of them see the
     * same cached gateway.
     */
    private static synchronized Gateway gateway() {
        if (gateway == null) gateway = discover();
        return gateway;
    }

    /** SSDP M-SEARCH to ecopenlan.ssdp (host:port), then the first answer whose description has a WAN connection service. */
    private static Gateway discover() {
        // The default is the standard SSDP multicast group and port. A host:port in the property
        // sends the search elsewhere.
        String target = System.getProperty("ecopenlan.ssdp", "239.255.255.250:1900");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            // The port is after the last colon.
            int colon = target.lastIndexOf(':');
            // MX 2 lets devices delay their answer up to 2 s, which fits within the 3 s receive
            // timeout.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                    + IGD + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(search, search.length, new InetSocketAddress(
                    target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)))));
            byte[] buf = new byte[2048];
            // Ends with the receive timeout when no gateway (or no more of them) answers.
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                // After 3 s without a datagram this throws SocketTimeoutException, caught below as
                // "no gateway".
                socket.receive(p);
                // The buffer is reused, so only the first getLength() bytes belong to this reply.
                Matcher m = LOCATION.matcher(new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII));
                if (!m.find()) continue;
                // A reply whose description yields no WAN service is skipped. An exception, such
                // as from a malformed LOCATION, ends the whole search with null.
                Gateway g = Gateway.describe(URI.create(m.group(1)));
                if (g != null) return g;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Allows an optional namespace prefix, trims whitespace and takes the first occurrence. For
     * example, "<u:NewExternalIPAddress> a.b </u:NewExternalIPAddress>" gives "a.b". The name goes
     * into the pattern unquoted.
     */
    private static String value(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">\\s*([^<]*?)\\s*</").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static final class Gateway {
        /**
         * Absolute URL of the chosen service's control point.
         */
        final URI control;
        final String serviceType;
        /**
         * Sent as NewInternalClient, so the mapping points at this machine.
         */
        final String localAddress;

        private Gateway(URI control, String serviceType, String localAddress) {
            this.control = control;
            this.serviceType = serviceType;
            this.localAddress = localAddress;
        }

        static Gateway describe(URI location) {
            try {
                HttpURLConnection c = (HttpURLConnection) location.toURL().openConnection();
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                Matcher services = SERVICE.matcher(read(c));
                while (services.find()) {
                    String type = value(services.group(1), "serviceType");
                    String url = value(services.group(1), "controlURL");
                    // Services other than WAN IP or PPP connection are ignored, as are blocks
                    // missing either element.
                    if (type == null || url == null
                            || !(type.contains("WANIPConnection") || type.contains("WANPPPConnection"))) continue;
                    // This machine's address on the interface that reaches the gateway.
                    try (DatagramSocket probe = new DatagramSocket()) {
                        // Connecting a UDP socket sends nothing but makes the OS choose a route.
                        // getLocalAddress then gives the interface that reaches the gateway.
                        probe.connect(new InetSocketAddress(location.getHost(), location.getPort()));
                        return new Gateway(location.resolve(url), type, probe.getLocalAddress().getHostAddress());
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        /** One SOAP action; the reply body, or null when the gateway refused it or could not be reached. */
        String call(String action, String arguments) {
            try {
                // The action element carries the service type as its namespace, and the arguments
                // are inserted as raw XML.
                byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                        + " xmlns:u=\"" + serviceType + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>")
                        .getBytes(StandardCharsets.UTF_8);
                HttpURLConnection c = (HttpURLConnection) control.toURL().openConnection();
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                // SOAPAction is the quoted "serviceType#action".
                c.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                // Any status other than 200 counts as refusal, and that body is not read.
                return c.getResponseCode() == 200 ? read(c) : null;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
