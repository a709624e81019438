/*
 * Part of the camera stand-in (see CameraStandIn): the network of a camera's own Wi-Fi access
 * point, as a camera that is not yet set up offers it. A camera of the camera file with apMode=1
 * is such a camera (its access point's name is its apSsid); the first of them is the one on this
 * access point.
 *
 * - Web interface (TCP): HttpCommand.setWifi POSTs the form fields ssid and pwd to /setwifi at
 *   lorsatec.camera.ap.host (host:port of this server). The camera keeps them as its ssid and
 *   wifiPassword, answers 200 and leaves access-point mode: it "joins" that network, so from
 *   then on it answers the home network's LAN search (LanSearchResponder) as itself. Without an
 *   ssid it answers 400; with no camera in access-point mode, 404.
 * - LAN search (UDP, the same port number): on its own access point only the camera itself
 *   answers, in LanSearchResponder's format. The phone stand-in sends the search here while it is
 *   joined to the access point (see its `wifi net` command).
 *
 * CameraStandIn starts it when camera.ap.port is given (0 for a free port):
 *   -Dcamera.ap.port=18200 and, for the app, -Dlorsatec.camera.ap.host=127.0.0.1:18200
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class AccessPointHttp {

    private final CameraStandIn standIn;
    private final HttpServer server;
    private final DatagramSocket lanSearch;

    private AccessPointHttp(CameraStandIn standIn, String host, int port) throws IOException {
        this.standIn = standIn;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/setwifi", this::setWifi);
        server.start();
        lanSearch = new DatagramSocket(new InetSocketAddress(host, server.getAddress().getPort()));
        Thread thread = new Thread(this::answerLanSearch, "camera-ap-lan-search");
        thread.setDaemon(true);
        thread.start();
        standIn.log("camera access point: web interface on TCP and LAN search on UDP " + host + ":" + port());
    }

    /** Starts the access point at host:port (0 for a free port); null when port is negative. */
    public static AccessPointHttp start(CameraStandIn standIn, String host, int port) throws IOException {
        return port < 0 ? null : new AccessPointHttp(standIn, host, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
        lanSearch.close();
    }

    /** The camera still in access-point mode, or null. */
    private Camera apCamera() {
        for (Camera camera : standIn.cameras()) {
            if (camera.getInt("apMode") != 0) {
                return camera;
            }
        }
        return null;
    }

    private void setWifi(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        Camera camera = apCamera();
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || form.getOrDefault("ssid", "").isEmpty()) {
            status = 400;
        } else if (camera == null) {
            status = 404;
        } else {
            camera.set("ssid", form.get("ssid"));
            camera.set("wifiPassword", form.getOrDefault("pwd", ""));
            camera.set("apMode", "0");
            standIn.log(camera.did + ": setwifi " + form.get("ssid") + ", left access-point mode and joined it");
            status = 200;
        }
        byte[] body = (status == 200 ? "ok" : "error " + status).getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void answerLanSearch() {
        byte[] buffer = new byte[512];
        while (!lanSearch.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                lanSearch.receive(query);
                Camera camera = apCamera();
                if (camera == null || !LanSearchResponder.isQuery(Arrays.copyOf(query.getData(), query.getLength()))) {
                    continue;
                }
                standIn.log("LAN search on the access point of " + camera.did + " from " + query.getSocketAddress());
                byte[] reply = LanSearchResponder.reply(camera);
                lanSearch.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (IOException e) {
                if (!lanSearch.isClosed()) {
                    standIn.log("access point LAN search: " + e);
                }
            }
        }
    }
}
