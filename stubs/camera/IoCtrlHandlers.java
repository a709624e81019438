/*
 * Part of the camera stand-in (see CameraStandIn): the IO control commands a camera answers, one
 * dispatch table (IO control type -> handler) per protocol series, since the two series give some
 * numbers different meanings (192 is VIDEO_START_RESP for the OV series and EXTERN_GPIO_CTRL_RESP
 * for the base series). Type numbers and payload layouts are those of the app's
 * io/ControlType.kt, extend/* and the P2PDevBaseOpt / P2PDevOVSeriesOpt code that reads them;
 * multi-byte numbers are little endian, texts NUL-padded.
 *
 * A handler reads and writes the camera's settings (Camera.get/set), so a "set" command stores
 * what a later "get" returns. More commands (live view, settings, events, door chime) are added
 * as more entries of these tables.
 */
package camera;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class IoCtrlHandlers {

    interface Handler {
        void handle(CameraSession session, Camera camera, byte[] payload) throws IOException;
    }

    static final int VIDEO_START = 1;
    static final int VIDEO_STOP = 2;
    static final int GET_DEVINFO_REQ = 5;
    static final int GET_DEVINFO_RESP = 6;
    static final int GET_ON_OFF_VALUE_REQ = 17;
    static final int GET_ON_OFF_VALUE_RESP = 18;
    static final int AUTH_ADMIN_PASSWORD_REQ = 47;
    static final int AUTH_ADMIN_PASSWORD_RESP = 48;
    static final int PUSH_APP_UTC_TIME = 53;
    static final int VIDEO_START_RESP = 192;
    static final int VIDEO_STOP_RESP = 193;
    static final int APP_LINK_REQ = 222;
    static final int NETWORK_EXTEND_INFO = 0x8000;

    private IoCtrlHandlers() {
    }

    static Map<Integer, Handler> forSeries(Camera.Series series) {
        Map<Integer, Handler> table = new HashMap<>();
        table.put(AUTH_ADMIN_PASSWORD_REQ, IoCtrlHandlers::authAdminPassword);
        table.put(PUSH_APP_UTC_TIME, IoCtrlHandlers::appTime);
        if (series == Camera.Series.BASE) {
            table.put(GET_ON_OFF_VALUE_REQ, IoCtrlHandlers::onOffValue);
            table.put(GET_DEVINFO_REQ, IoCtrlHandlers::deviceInfo);
            table.put(VIDEO_START, IoCtrlHandlers::videoStart);
            table.put(VIDEO_STOP, IoCtrlHandlers::videoStop);
        } else {
            table.put(APP_LINK_REQ, IoCtrlHandlers::appLink);
            table.put(GET_DEVINFO_REQ, IoCtrlHandlers::ovDeviceInfo);
            table.put(NETWORK_EXTEND_INFO, IoCtrlHandlers::networkExtendInfo);
            DoorChimeHandlers.register(table);
            table.put(VIDEO_START, (session, camera, payload) -> {
                session.sendIoCtrl(VIDEO_START_RESP, new byte[8]);
                videoStart(session, camera, payload);
            });
            table.put(VIDEO_STOP, (session, camera, payload) -> {
                videoStop(session, camera, payload);
                session.sendIoCtrl(VIDEO_STOP_RESP, new byte[8]);
            });
        }
        LiveViewHandlers.register(table, series);
        SettingsHandlers.register(table, series);
        FirmwareHandlers.register(table, series);
        EventHandlers.register(table, series);
        return table;
    }

    /**
     * Request: the password, 40 bytes (text in the first 32). Reply, 8 bytes: byte 0 is 0 when it
     * is the admin password, 1 when not; byte 1 is then 0 (permission denied).
     */
    private static void authAdminPassword(CameraSession session, Camera camera, byte[] payload) throws IOException {
        boolean ok = text(payload, 0, 32).equals(camera.get("adminPassword"));
        byte[] reply = new byte[8];
        reply[0] = (byte) (ok ? 0 : 1);
        session.sendIoCtrl(AUTH_ADMIN_PASSWORD_RESP, reply);
    }

    /** The phone's clock (base: seconds since 1970, 8 bytes; OV: a date and time); no reply. */
    private static void appTime(CameraSession session, Camera camera, byte[] payload) {
        StringBuilder hex = new StringBuilder();
        for (byte b : payload) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        camera.set("appTime", hex.toString());
    }

    /** OV series: the phone announces itself after authorization; no reply. */
    private static void appLink(CameraSession session, Camera camera, byte[] payload) {
        camera.set("appLinked", "1");
    }

    /**
     * Ex_IOCTRLOnOffValue, 8 bytes: 0 email alert, 1 event notify, 3 auto-delete records,
     * 4 soft AP, 6 Wi-Fi control.
     */
    private static void onOffValue(CameraSession session, Camera camera, byte[] payload) throws IOException {
        byte[] reply = new byte[8];
        reply[0] = (byte) camera.getInt("emailAlert");
        reply[1] = (byte) camera.getInt("eventNotify");
        reply[3] = (byte) camera.getInt("autoDeleteRecords");
        reply[4] = (byte) camera.getInt("softAp");
        reply[6] = (byte) camera.getInt("wifiControl");
        session.sendIoCtrl(GET_ON_OFF_VALUE_RESP, reply);
    }

    /**
     * Ex_IOCTRLDeviceInfoResp, 88 bytes: model 16, vendor 16, fw version 4, API version 4,
     * SD total 4, SD free 4 (MB), SD status 1, need upgrade 1, padding 2, remote version 4,
     * MCU version 16 (text), reserved 16.
     */
    private static void deviceInfo(CameraSession session, Camera camera, byte[] payload) throws IOException {
        ByteBuffer reply = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        putText(reply, camera.get("model"), 16);
        putText(reply, camera.get("vendor"), 16);
        reply.put(version(camera.get("firmware")));
        reply.putInt(camera.getInt("apiVersion"));
        reply.putInt(camera.getInt("sdTotal"));
        reply.putInt(camera.getInt("sdFree"));
        reply.put((byte) camera.getInt("sdStatus"));
        reply.put((byte) 0);
        reply.position(reply.position() + 2);
        reply.put(version(camera.get("firmware")));
        putText(reply, camera.get("mcu"), 16);
        session.sendIoCtrl(GET_DEVINFO_RESP, reply.array());
    }

    /** Ex_IOCTRLSensorCamDeviceInfoResp, 176 bytes, as its class comment lays them out. */
    private static void ovDeviceInfo(CameraSession session, Camera camera, byte[] payload) throws IOException {
        ByteBuffer reply = ByteBuffer.allocate(176).order(ByteOrder.LITTLE_ENDIAN);
        putText(reply, camera.get("model"), 16);
        putText(reply, camera.get("deviceType"), 16);
        reply.put(version(camera.get("firmware")));
        reply.put(version(camera.get("mcu")));
        reply.putInt(camera.getInt("sdTotal"));
        reply.putInt(camera.getInt("sdFree"));
        reply.putShort((short) camera.getInt("width"));
        reply.putShort((short) camera.getInt("height"));
        String[] byteSettings = {"frameRate", "resolution", "brightness", "recordCycle", "recordMode", "sensorFrequency",
                "savingTime", "batteryMode", "batteryVolume", "eventNotify", "motionDetect", "whiteLight",
                "autoDeleteRecords", "wifiWakeUp", "doorbellTrack", "doorbellVolume", "relayTime1", "relayTime2",
                "relayTimeDoorbell", "customerName"};
        for (String key : byteSettings) {
            reply.put((byte) camera.getInt(key));
        }
        reply.put(mac(camera.get("mac")));
        reply.position(80);
        putText(reply, camera.get("ssid"), 32);
        putText(reply, camera.get("wifiPassword"), 64);
        session.sendIoCtrl(GET_DEVINFO_RESP, reply.array());
    }

    /**
     * Ex_IOCTRLNetworkExtendInfo, 128 bytes: WAN IP 4, location 64, LAN IP 4, LAN MAC 20 (text),
     * WLAN IP 4, WLAN MAC 20 (text), link 4, level 4 (0-100), reserved 4.
     */
    private static void networkExtendInfo(CameraSession session, Camera camera, byte[] payload) throws IOException {
        ByteBuffer reply = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        reply.put(ip(camera.get("ip")));
        putText(reply, camera.get("location"), 64);
        reply.put(new byte[4]);
        reply.put(new byte[20]);
        reply.put(ip(camera.get("ip")));
        putText(reply, camera.get("mac"), 20);
        reply.putInt(1);
        reply.putInt(camera.getInt("wifiLevel"));
        session.sendIoCtrl(NETWORK_EXTEND_INFO, reply.array());
    }

    /**
     * Ex_IOCTRLAVStream: channel 4, param1, param2. The camera answers with one I-frame of its
     * picture, which is all a picture request (P2PDev.startGetOnePicFromRealStream) reads; live
     * view adds the stream of frames after it until VIDEO_STOP.
     */
    private static void videoStart(CameraSession session, Camera camera, byte[] payload) throws IOException {
        camera.set("video", "1");
        session.sendVideoFrame(camera.picture(), true);
    }

    private static void videoStop(CameraSession session, Camera camera, byte[] payload) {
        camera.set("video", "0");
    }

    static void log(Camera camera, String message) {
        System.out.println("[camera stand-in] " + camera.did + ": " + message);
    }

    /** The NUL-terminated UTF-8 text at offset, at most length bytes. */
    static String text(byte[] b, int offset, int length) {
        int end = offset;
        while (end < Math.min(b.length, offset + length) && b[end] != 0) {
            end++;
        }
        return new String(b, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static void putText(ByteBuffer buffer, String text, int length) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int start = buffer.position();
        buffer.put(bytes, 0, Math.min(bytes.length, length));
        buffer.position(start + length);
    }

    /** "1.5.0.3" -> {3, 0, 5, 1}: the lowest part first, as FWVersion and fwverToString read it. */
    private static byte[] version(String text) {
        byte[] version = new byte[4];
        String[] parts = text.isEmpty() ? new String[0] : text.split("\\.");
        for (int i = 0; i < parts.length && i < 4; i++) {
            version[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return version;
    }

    /** "00:1a:2b:3c:4d:5e" -> 6 bytes. */
    private static byte[] mac(String text) {
        byte[] mac = new byte[6];
        String[] parts = text.isEmpty() ? new String[0] : text.split("[:-]");
        for (int i = 0; i < parts.length && i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    /** "192.168.1.10" -> C0 A8 01 0A, network byte order. */
    private static byte[] ip(String text) {
        byte[] ip = new byte[4];
        String[] parts = text.isEmpty() ? new String[0] : text.split("\\.");
        for (int i = 0; i < parts.length && i < 4; i++) {
            ip[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return ip;
    }
}
