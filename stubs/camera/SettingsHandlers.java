/*
 * Part of the camera stand-in (see CameraStandIn): the admin password, the view password
 * (security code) and the settings the app's advanced setting screen (old/ActivityScAdvancedSetting)
 * reads and writes, and the reboot. Type numbers and layouts are those of io/ControlType.kt,
 * extend/* and the command numbers ActivityScAdvancedSetting sends; texts are NUL-padded.
 *
 * - Admin password check (47): as IoCtrlHandlers.authAdminPassword, and a right password takes
 *   the camera's advanced-setting lock for this session; while another open session holds it,
 *   the reply is "locked" (byte 0 = 1, byte 1 = 1). The lock is given back by the unlock command
 *   (OV: 182; base: 47 with the fixed unlock user of P2PDev.snedAuthenticateAdminPasswordUnlock),
 *   by the reboot or when the holding session ends.
 * - Set admin password (49) and set view password (21): old 32 bytes, new 32 bytes; the reply
 *   (50, 22; 8 bytes) has byte 0 = 0 when the old one was right and the new one is kept, 1 when
 *   the old one is wrong, 2 (failed) when the new one is empty. A new view password is the one
 *   the next session's authorization uses.
 * - Reboot (0x4f): the camera drops the session (and the lock) and accepts new sessions again.
 * - OV series only (the base series gives some of these numbers other meanings): the one-byte
 *   settings (no reply; the app fetches the device information again, which shows them), the
 *   Wi-Fi SSID and password texts (no reply), and the doorbell (230 -> 231) and relay times
 *   (254 -> 255), answered with the values kept.
 *
 * Camera file key "unanswered": IO control types (comma separated, e.g. "5" for the device
 * information) this camera leaves unanswered, whatever handles them, to try the app's time-outs.
 */
package camera;

import static camera.IoCtrlHandlers.text;

import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class SettingsHandlers {

    static final int SET_PASSWORD_REQ = 21;
    static final int SET_PASSWORD_RESP = 22;
    static final int SET_ADMIN_PASSWORD_REQ = 49;
    static final int SET_ADMIN_PASSWORD_RESP = 50;
    static final int DEVICE_REBOOT = 0x4f;
    static final int ADMIN_UNLOCK = 182;
    static final int SET_WIFI_SSID = 0xb0;
    static final int SET_WIFI_PASSWORD = 0xb2;
    static final int SET_DOORBELL_SETTING_REQ = 230;
    static final int SET_DOORBELL_SETTING_RESP = 231;
    static final int SET_RELAY_TIME_REQ = 254;
    static final int SET_RELAY_TIME_RESP = 255;
    static final int SET_FRAMERATE = 0x96;

    /** The user name the base series unlocks with (P2PDev.snedAuthenticateAdminPasswordUnlock). */
    static final String UNLOCK_USER = "unlock.user@mail.example";

    /** OV one-byte setting commands -> the camera setting (device information byte) they set. */
    private static final Map<Integer, String> BYTE_SETTINGS = new HashMap<>();
    static {
        BYTE_SETTINGS.put(0xce, "sensorFrequency");
        BYTE_SETTINGS.put(0xb8, "savingTime");
        BYTE_SETTINGS.put(0x45, "eventNotify");
        BYTE_SETTINGS.put(0x1f, "motionDetect");
        BYTE_SETTINGS.put(0xba, "whiteLight");
        BYTE_SETTINGS.put(0x40, "autoDeleteRecords");
        BYTE_SETTINGS.put(0x94, "resolution");
        BYTE_SETTINGS.put(0x82, "brightness");
        BYTE_SETTINGS.put(0xa6, "recordCycle");
        BYTE_SETTINGS.put(0xa4, "recordMode");
        BYTE_SETTINGS.put(0x102, "wifiWakeUp");
    }

    /** The session holding each camera's advanced-setting lock. */
    private static final Map<Camera, CameraSession> locks = new WeakHashMap<>();

    private SettingsHandlers() {
    }

    /** Adds these commands to a series' dispatch table; call it after every other entry. */
    static void register(Map<Integer, IoCtrlHandlers.Handler> table, Camera.Series series) {
        table.put(IoCtrlHandlers.AUTH_ADMIN_PASSWORD_REQ, SettingsHandlers::authAdminPassword);
        table.put(SET_ADMIN_PASSWORD_REQ, SettingsHandlers::setAdminPassword);
        table.put(SET_PASSWORD_REQ, SettingsHandlers::setViewPassword);
        table.put(DEVICE_REBOOT, SettingsHandlers::reboot);
        if (series == Camera.Series.OV) {
            table.put(ADMIN_UNLOCK, (session, camera, payload) -> unlock(session, camera));
            for (Map.Entry<Integer, String> setting : BYTE_SETTINGS.entrySet()) {
                String key = setting.getValue();
                table.put(setting.getKey(), (session, camera, payload) -> camera.set(key, String.valueOf(payload[0] & 0xFF)));
            }
            table.put(SET_FRAMERATE, SettingsHandlers::frameRate);
            table.put(SET_WIFI_SSID, (session, camera, payload) -> camera.set("ssid", new String(payload, StandardCharsets.UTF_8)));
            table.put(SET_WIFI_PASSWORD, (session, camera, payload) -> camera.set("wifiPassword", new String(payload, StandardCharsets.UTF_8)));
            table.put(SET_DOORBELL_SETTING_REQ, SettingsHandlers::doorbell);
            table.put(SET_RELAY_TIME_REQ, SettingsHandlers::relayTime);
        }
        for (Map.Entry<Integer, IoCtrlHandlers.Handler> entry : table.entrySet()) {
            int type = entry.getKey();
            IoCtrlHandlers.Handler handler = entry.getValue();
            entry.setValue((session, camera, payload) -> {
                if (Arrays.asList(camera.get("unanswered").split("\\s*,\\s*")).contains(String.valueOf(type))) {
                    return;
                }
                handler.handle(session, camera, payload);
            });
        }
    }

    /** Request: 40 bytes, the password in the first 32. Reply, 8 bytes: see the class comment. */
    private static void authAdminPassword(CameraSession session, Camera camera, byte[] payload) throws IOException {
        String password = text(payload, 0, 32);
        if (camera.series == Camera.Series.BASE && password.equals(UNLOCK_USER)) {
            unlock(session, camera);
            return;
        }
        byte[] reply = new byte[8];
        if (!password.equals(camera.get("adminPassword"))) {
            reply[0] = 1;
        } else {
            synchronized (locks) {
                CameraSession holder = locks.get(camera);
                if (holder != null && holder != session && holder.isOpen()) {
                    reply[0] = 1;
                    reply[1] = 1;
                } else {
                    locks.put(camera, session);
                }
            }
        }
        session.sendIoCtrl(IoCtrlHandlers.AUTH_ADMIN_PASSWORD_RESP, reply);
    }

    private static void unlock(CameraSession session, Camera camera) {
        synchronized (locks) {
            if (locks.get(camera) == session) {
                locks.remove(camera);
            }
        }
    }

    private static void setAdminPassword(CameraSession session, Camera camera, byte[] payload) throws IOException {
        session.sendIoCtrl(SET_ADMIN_PASSWORD_RESP, changePassword(camera, "adminPassword", payload));
    }

    private static void setViewPassword(CameraSession session, Camera camera, byte[] payload) throws IOException {
        session.sendIoCtrl(SET_PASSWORD_RESP, changePassword(camera, "viewPassword", payload));
    }

    /** Old password at 0, new at 32 (32 bytes each); the 8-byte reply. */
    private static byte[] changePassword(Camera camera, String key, byte[] payload) {
        byte[] reply = new byte[8];
        synchronized (camera) {
            if (text(payload, 32, 32).isEmpty()) {
                reply[0] = 2;
            } else if (text(payload, 0, 32).equals(camera.get(key))) {
                camera.set(key, text(payload, 32, 32));
            } else {
                reply[0] = 1;
            }
        }
        return reply;
    }

    /** Drops the session as a restarting camera does; the phone connects again. */
    private static void reboot(CameraSession session, Camera camera, byte[] payload) throws IOException {
        camera.set("reboots", String.valueOf(camera.getInt("reboots") + 1));
        unlock(session, camera);
        throw new SocketException("rebooting");
    }

    /** The app sends a code (DeviceInfoOV.fromFramerateLevel: 1, 2, 5); the camera keeps fps. */
    private static void frameRate(CameraSession session, Camera camera, byte[] payload) {
        int code = payload[0] & 0xFF;
        camera.set("frameRate", String.valueOf(code == 1 ? 10 : code == 2 ? 15 : 30));
    }

    /** Ex_IOCTRLOvDoorBellSetting, 8 bytes: track (from 1), volume. */
    private static void doorbell(CameraSession session, Camera camera, byte[] payload) throws IOException {
        camera.set("doorbellTrack", String.valueOf(payload[0] & 0xFF));
        camera.set("doorbellVolume", String.valueOf(payload[1] & 0xFF));
        byte[] reply = new byte[8];
        reply[0] = (byte) camera.getInt("doorbellTrack");
        reply[1] = (byte) camera.getInt("doorbellVolume");
        session.sendIoCtrl(SET_DOORBELL_SETTING_RESP, reply);
    }

    /** Ex_IOCTRLOvRelayTrigger, 8 bytes: lock 1, lock 2, doorbell (seconds). */
    private static void relayTime(CameraSession session, Camera camera, byte[] payload) throws IOException {
        String[] keys = {"relayTime1", "relayTime2", "relayTimeDoorbell"};
        byte[] reply = new byte[8];
        for (int i = 0; i < keys.length; i++) {
            camera.set(keys[i], String.valueOf(payload[i] & 0xFF));
            reply[i] = payload[i];
        }
        session.sendIoCtrl(SET_RELAY_TIME_RESP, reply);
    }
}
