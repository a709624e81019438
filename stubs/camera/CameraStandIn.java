/*
 * Camera stand-in: a stand-in for the real camera devices, a plain-JVM program (no android.*
 * classes) that acts as every camera listed in a small camera file. It is not part of the app.
 *
 * - P2P sessions: it listens on TCP for the PPPP stand-in (stubs/com/p2p/pppp_api/PPPP_APIs.java,
 *   which connects to pppp.host/pppp.port). A session for a DID of the file is accepted and runs
 *   the authorization with the camera's view password and the IO control commands of
 *   IoCtrlHandlers (device information, the picture for the device list, admin password check);
 *   a DID not in the file is refused as an invalid ID. See CameraSession.
 * - LAN search: it answers LanSearchManager's UDP query with each camera's DID and model. See
 *   LanSearchResponder.
 * - A camera not yet set up (apMode=1) is on its own Wi-Fi access point instead, with the web
 *   interface HttpCommand.setWifi talks to; see AccessPointHttp (setting camera.ap.port).
 *
 * Start (from the project folder; it prints the addresses it listens on):
 *   mvn -B -o -q compile exec:java -Dexec.mainClass=camera.CameraStandIn
 * Settings, as system properties (-D...) or as the program arguments [file [P2P port [LAN port]]]:
 * camera.file (default stubs/camera/cameras.properties), pppp.port (default 21200, the port the
 * PPPP stand-in connects to by default), lansearch.port (default 17200; the app finds the cameras
 * with -Dlansearch.address=127.0.0.1 -Dlansearch.port=17200) and camera.host (default 127.0.0.1),
 * the address both listen on. (exec.args cannot carry the arguments in the same run as compile:
 * the build's own exec step would take them too.)
 *
 * Camera file (Java properties): camera.<n>.<key>, n = 1, 2, ... up to the first n without a
 * did. Keys: did, viewPassword, adminPassword, model, vendor, deviceType, firmware and mcu
 * ("1.5.0.3"), apiVersion, mac ("00:1a:2b:3c:4d:5e"), ip, location, ssid, wifiPassword,
 * wifiLevel, apMode and apSsid (see AccessPointHttp), sdTotal, sdFree (MB), sdStatus, width, height, frameRate, pictureColor (0xRRGGBB),
 * the on/off values emailAlert, eventNotify, autoDeleteRecords, softAp, wifiControl (0 or 1) and
 * the OV-series device info bytes (batteryMode, batteryVolume, motionDetect, ...; see
 * IoCtrlHandlers.ovDeviceInfo). A missing key reads as "" or 0.
 */
package camera;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CameraStandIn {

    public static final String DEFAULT_CAMERA_FILE = "stubs/camera/cameras.properties";
    public static final int DEFAULT_P2P_PORT = 21200;
    public static final int DEFAULT_LAN_SEARCH_PORT = 17200;

    private final Map<String, Camera> cameras = new LinkedHashMap<>();
    private ServerSocket serverSocket;
    private LanSearchResponder lanSearch;
    private AccessPointHttp accessPoint;
    private final List<Socket> sockets = new ArrayList<>();

    /** Reads the camera file; start() opens the ports. */
    public CameraStandIn(String cameraFile) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(cameraFile)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (int n = 1; properties.getProperty("camera." + n + ".did") != null; n++) {
            String prefix = "camera." + n + ".";
            Map<String, String> settings = new HashMap<>();
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith(prefix)) {
                    settings.put(name.substring(prefix.length()), properties.getProperty(name).trim());
                }
            }
            Camera camera = new Camera(settings.get("did"), settings);
            cameras.put(camera.did.toUpperCase(), camera);
        }
    }

    /**
     * Listens for P2P sessions on p2pPort and for LAN search on lanSearchPort (0 for free ports)
     * at host.
     */
    public void start(String host, int p2pPort, int lanSearchPort) throws IOException {
        serverSocket = new ServerSocket(p2pPort, 50, InetAddress.getByName(host));
        lanSearch = new LanSearchResponder(this, host, lanSearchPort);
        daemon(lanSearch, "camera-lan-search");
        accessPoint = AccessPointHttp.start(this, host, Integer.getInteger("camera.ap.port", -1));
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    synchronized (sockets) {
                        sockets.add(socket);
                    }
                    daemon(new CameraSession(this, socket), "camera-session");
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "camera-accept");
        log("cameras " + cameras.keySet() + ": P2P sessions on TCP " + host + ":" + p2pPort()
                + ", LAN search on UDP " + host + ":" + lanSearchPort());
    }

    /** Closes the ports and every session; the phone sees its sessions closed by the remote. */
    public void stop() throws IOException {
        serverSocket.close();
        lanSearch.close();
        if (accessPoint != null) accessPoint.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
            sockets.clear();
        }
    }

    void closed(Socket socket) {
        synchronized (sockets) {
            sockets.remove(socket);
        }
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    public int p2pPort() {
        return serverSocket.getLocalPort();
    }

    public int lanSearchPort() {
        return lanSearch.port();
    }

    /** The DIDs of the file, in its order. */
    public List<String> dids() {
        List<String> dids = new ArrayList<>();
        for (Camera camera : cameras.values()) {
            dids.add(camera.did);
        }
        return dids;
    }

    /** One setting of the camera with did, "" when not set. */
    public String setting(String did, String key) {
        return camera(did).get(key);
    }

    Camera camera(String did) {
        return cameras.get(did.toUpperCase());
    }

    List<Camera> cameras() {
        return Collections.unmodifiableList(new ArrayList<>(cameras.values()));
    }

    void log(String message) {
        System.out.println("[camera stand-in] " + message);
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        CameraStandIn standIn = new CameraStandIn(args.length > 0 ? args[0] : System.getProperty("camera.file", DEFAULT_CAMERA_FILE));
        standIn.start(System.getProperty("camera.host", "127.0.0.1"),
                args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("pppp.port", DEFAULT_P2P_PORT),
                args.length > 2 ? Integer.parseInt(args[2]) : Integer.getInteger("lansearch.port", DEFAULT_LAN_SEARCH_PORT));
        Thread.currentThread().join();
    }
}
