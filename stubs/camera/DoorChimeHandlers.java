/*
 * Part of the camera stand-in (see CameraStandIn): the door chime of an OV-series camera and the
 * door intercom units (DIs) paired to it over RF, the OPTEX_RF_* commands of the app's
 * io/ControlType.kt as P2PDevOVSeriesOpt sends them (the base series sends none). Payload layouts
 * are those of the app's io/Optex* classes; multi-byte texts are UTF-8, NUL-padded.
 *
 * The chime keeps RF_MAX_COUNT (8) slots. A slot's device index is its number (0-7); a slot is
 * empty while its SN is 0. Pairing takes the first empty slot.
 *
 * Camera file keys (all optional; settings a handler changes are kept under the same keys):
 * chimeMode, chimeTone (0-3), chimeVolume; di.<slot>.sn (1-255), di.<slot>.name and
 * di.<slot>.relayTime (seconds) for units paired before the start; diPairingResult, the result a
 * pairing request gives (missing or 0: a unit pairs; any other number: pairing fails with it).
 */
package camera;

import static camera.IoCtrlHandlers.log;
import static camera.IoCtrlHandlers.text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class DoorChimeHandlers {

    static final int OPTEX_RF_GET_DC_INFO_REQ = 260;
    static final int OPTEX_RF_GET_DC_INFO_RESP = 261;
    static final int OPTEX_RF_PAIRING_REQ = 262;
    static final int OPTEX_RF_PAIRING_RESP = 263;
    static final int OPTEX_RF_SET_DC_TRACK_REQ = 266;
    static final int OPTEX_RF_SET_DC_TRACK_RESP = 267;
    static final int OPTEX_RF_SET_DC_RELAY_TIME_REQ = 268;
    static final int OPTEX_RF_SET_DC_RELAY_TIME_RESP = 269;
    static final int OPTEX_RF_OPEN_DC_LOCK_REQ = 270;
    static final int OPTEX_RF_OPEN_DC_LOCK_RESP = 271;
    static final int OPTEX_RF_SET_DC_NAME_REQ = 272;
    static final int OPTEX_RF_SET_DC_NAME_RESP = 273;
    static final int OPTEX_RF_DELETE_DEVICE_REQ = 274;
    static final int OPTEX_RF_DELETE_DEVICE_RESP = 275;

    static final int RF_MAX_COUNT = 8;
    static final int RECORD_LENGTH = 40;
    static final int NAME_LENGTH = 32;
    /** The relay time (seconds) a newly paired unit starts with. */
    static final int NEW_UNIT_RELAY_TIME = 3;
    /** Pairing result when every slot is taken (0 is success). */
    static final int NO_FREE_SLOT = 1;

    private DoorChimeHandlers() {
    }

    /** Adds the door chime commands to an OV-series dispatch table. */
    static void register(Map<Integer, IoCtrlHandlers.Handler> table) {
        table.put(OPTEX_RF_GET_DC_INFO_REQ, DoorChimeHandlers::doorChimeInfo);
        table.put(OPTEX_RF_PAIRING_REQ, DoorChimeHandlers::pairing);
        table.put(OPTEX_RF_SET_DC_NAME_REQ, DoorChimeHandlers::setName);
        table.put(OPTEX_RF_DELETE_DEVICE_REQ, DoorChimeHandlers::delete);
        table.put(OPTEX_RF_SET_DC_TRACK_REQ, DoorChimeHandlers::setTone);
        table.put(OPTEX_RF_SET_DC_RELAY_TIME_REQ, DoorChimeHandlers::setRelayTime);
        table.put(OPTEX_RF_OPEN_DC_LOCK_REQ, DoorChimeHandlers::openLock);
    }

    /**
     * OptexDoorChimeInfo, 8 + 8 * 40 bytes: mode, tracks (the chime tone), volume, 5 reserved;
     * then per slot OptexRfDeviceInfo: index, SN, duration (relay time), 5 reserved, name 32.
     */
    private static void doorChimeInfo(CameraSession session, Camera camera, byte[] payload) throws IOException {
        byte[] reply = new byte[8 + RF_MAX_COUNT * RECORD_LENGTH];
        synchronized (camera) {
            reply[0] = (byte) camera.getInt("chimeMode");
            reply[1] = (byte) camera.getInt("chimeTone");
            reply[2] = (byte) camera.getInt("chimeVolume");
            for (int slot = 0; slot < RF_MAX_COUNT; slot++) {
                int pos = 8 + slot * RECORD_LENGTH;
                reply[pos] = (byte) slot;
                reply[pos + 1] = (byte) camera.getInt(key(slot, "sn"));
                reply[pos + 2] = (byte) camera.getInt(key(slot, "relayTime"));
                putText(reply, pos + 8, camera.get(key(slot, "name")));
            }
        }
        session.sendIoCtrl(OPTEX_RF_GET_DC_INFO_RESP, reply);
    }

    /**
     * Request 8 zero bytes. Reply OptexRfPairing, 8 bytes: the index the unit got, the result
     * (0 success). A unit pairs into the first empty slot, unnamed, with NEW_UNIT_RELAY_TIME.
     */
    private static void pairing(CameraSession session, Camera camera, byte[] payload) throws IOException {
        byte[] reply = new byte[8];
        int result = camera.getInt("diPairingResult");
        synchronized (camera) {
            int slot = result == 0 ? freeSlot(camera) : -1;
            if (result == 0 && slot < 0) {
                result = NO_FREE_SLOT;
            }
            if (result == 0) {
                camera.set(key(slot, "sn"), String.valueOf(slot + 1));
                camera.set(key(slot, "name"), "");
                camera.set(key(slot, "relayTime"), String.valueOf(NEW_UNIT_RELAY_TIME));
                reply[0] = (byte) slot;
            }
        }
        reply[1] = (byte) result;
        log(camera, result == 0 ? "DI paired at index " + reply[0] : "DI pairing failed, result " + result);
        session.sendIoCtrl(OPTEX_RF_PAIRING_RESP, reply);
    }

    /** OptexSetDIName, 40 bytes both ways: index, 7 zero, name 32. The reply carries the stored name. */
    private static void setName(CameraSession session, Camera camera, byte[] payload) throws IOException {
        int slot = payload[0];
        String name = text(payload, 8, NAME_LENGTH);
        byte[] reply = new byte[40];
        reply[0] = payload[0];
        if (slot >= 0 && slot < RF_MAX_COUNT) {
            camera.set(key(slot, "name"), name);
            putText(reply, 8, name);
        }
        log(camera, "DI " + slot + " named \"" + name + "\"");
        session.sendIoCtrl(OPTEX_RF_SET_DC_NAME_RESP, reply);
    }

    /** OptexDeleteDIDevice, 8 bytes: request index; reply index, result (0 deleted, 1 no such unit). */
    private static void delete(CameraSession session, Camera camera, byte[] payload) throws IOException {
        int slot = payload[0];
        int result = 1;
        synchronized (camera) {
            if (slot >= 0 && slot < RF_MAX_COUNT && camera.getInt(key(slot, "sn")) != 0) {
                camera.set(key(slot, "sn"), "0");
                camera.set(key(slot, "name"), "");
                camera.set(key(slot, "relayTime"), "0");
                result = 0;
            }
        }
        log(camera, "DI " + slot + (result == 0 ? " deleted" : " not found"));
        session.sendIoCtrl(OPTEX_RF_DELETE_DEVICE_RESP, new byte[]{payload[0], (byte) result, 0, 0, 0, 0, 0, 0});
    }

    /** OptexSetDCTrack, 8 bytes both ways: the tone (0-3). The chime plays the tone it is set to. */
    private static void setTone(CameraSession session, Camera camera, byte[] payload) throws IOException {
        camera.set("chimeTone", String.valueOf(payload[0] & 0xFF));
        log(camera, "chime plays tone " + (payload[0] & 0xFF));
        session.sendIoCtrl(OPTEX_RF_SET_DC_TRACK_RESP, new byte[]{payload[0], 0, 0, 0, 0, 0, 0, 0});
    }

    /** OptexSetDIRelayTime, 8 bytes both ways: index, relay time (seconds). */
    private static void setRelayTime(CameraSession session, Camera camera, byte[] payload) throws IOException {
        int slot = payload[0];
        int relayTime = payload[1] & 0xFF;
        if (slot >= 0 && slot < RF_MAX_COUNT) {
            camera.set(key(slot, "relayTime"), String.valueOf(relayTime));
        }
        log(camera, "DI " + slot + " relay time " + relayTime + " s");
        session.sendIoCtrl(OPTEX_RF_SET_DC_RELAY_TIME_RESP, new byte[]{payload[0], payload[1], 0, 0, 0, 0, 0, 0});
    }

    /**
     * OptexOpenDILock: request index, 7 zero, admin password 32; reply 8 bytes: index, status
     * (0 the unit opens its lock for its relay time, 1 wrong admin password or no such unit).
     */
    private static void openLock(CameraSession session, Camera camera, byte[] payload) throws IOException {
        int slot = payload[0];
        boolean ok = text(payload, 8, NAME_LENGTH).equals(camera.get("adminPassword"))
                && slot >= 0 && slot < RF_MAX_COUNT && camera.getInt(key(slot, "sn")) != 0;
        log(camera, ok ? "DI " + slot + " unlocks for " + camera.getInt(key(slot, "relayTime")) + " s" : "DI " + slot + " unlock refused");
        session.sendIoCtrl(OPTEX_RF_OPEN_DC_LOCK_RESP, new byte[]{payload[0], (byte) (ok ? 0 : 1), 0, 0, 0, 0, 0, 0});
    }

    private static int freeSlot(Camera camera) {
        for (int slot = 0; slot < RF_MAX_COUNT; slot++) {
            if (camera.getInt(key(slot, "sn")) == 0) {
                return slot;
            }
        }
        return -1;
    }

    private static String key(int slot, String name) {
        return "di." + slot + "." + name;
    }

    /** The text's UTF-8 bytes at offset, at most NAME_LENGTH. */
    private static void putText(byte[] b, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, b, offset, Math.min(bytes.length, NAME_LENGTH));
    }
}
