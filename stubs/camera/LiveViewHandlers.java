/*
 * Part of the camera stand-in (see CameraStandIn): the IO control commands of live view, as
 * P2PDevBaseOpt and P2PDevOVSeriesOpt send them and read the replies (type numbers of the app's
 * io/ControlType.kt). register() adds them to a series' dispatch table of IoCtrlHandlers.
 *
 * - VIDEO_START / VIDEO_STOP: as before (the OV series' replies, the first I-frame), and the live
 *   stream's video on or off (LiveStream); AUDIO_START / AUDIO_STOP: its audio (OV series: replies
 *   AUDIO_START_RESP / AUDIO_STOP_RESP).
 * - SPEAKER_START / SPEAKER_STOP: talk on or off (OV series: replies); the talk audio the phone
 *   sends on channels 1 and 2 is counted (talkBytes) by talkAudio().
 * - MANU_REC_START (base) / RECORD_START (OV): a manual recording starts (recording = 1); the live
 *   stream then reports SD state 1. No reply.
 * - SET_RVDP_GATE_DOOR_REQ (base): lock index, 7 zero, admin password 16; reply
 *   SET_RVDP_GATE_DOOR_RESP, 8 bytes: lock index, 0, result (0 the relay opens, -2 wrong admin
 *   password).
 * - DOOR_OPEN_REQ (lock 1) / DOOR_OPEN_WITHOUT_POWER_REQ (lock 2) (OV, sent after the admin
 *   password check of SET_ADMIN_PASSWORD_REQ, see SettingsHandlers): the relay opens. No reply.
 *
 * Camera state (Camera.get/set): video, audio, talk, recording (0/1), talkBytes, door1Opened and
 * door2Opened (counts); adminPassword is read.
 */
package camera;

import static camera.IoCtrlHandlers.log;
import static camera.IoCtrlHandlers.text;

import java.io.IOException;
import java.util.Map;

final class LiveViewHandlers {

    static final int VIDEO_START = 1;
    static final int VIDEO_STOP = 2;
    static final int AUDIO_START = 3;
    static final int AUDIO_STOP = 4;
    static final int SPEAKER_START = 19;
    static final int SPEAKER_STOP = 20;
    static final int MANU_REC_START = 41;
    static final int SET_RVDP_GATE_DOOR_REQ = 142;
    static final int SET_RVDP_GATE_DOOR_RESP = 143;
    static final int RECORD_START = 180;
    static final int AUDIO_START_RESP = 194;
    static final int AUDIO_STOP_RESP = 195;
    static final int SPEAKER_START_RESP = 196;
    static final int SPEAKER_STOP_RESP = 197;
    static final int DOOR_OPEN_REQ = 208;
    static final int DOOR_OPEN_WITHOUT_POWER_REQ = 210;

    private LiveViewHandlers() {
    }

    /** Adds the live view commands to the dispatch table of series. */
    static void register(Map<Integer, IoCtrlHandlers.Handler> table, Camera.Series series) {
        boolean ov = series == Camera.Series.OV;
        IoCtrlHandlers.Handler videoStart = table.get(VIDEO_START);
        IoCtrlHandlers.Handler videoStop = table.get(VIDEO_STOP);
        table.put(VIDEO_START, (session, camera, payload) -> {
            videoStart.handle(session, camera, payload);
            log(camera, "video on");
            LiveStream.of(session, camera).setVideo(true);
        });
        table.put(VIDEO_STOP, (session, camera, payload) -> {
            LiveStream.of(session, camera).setVideo(false);
            log(camera, "video off");
            videoStop.handle(session, camera, payload);
        });
        table.put(AUDIO_START, (session, camera, payload) -> {
            onOff(session, camera, "audio", true, ov ? AUDIO_START_RESP : -1);
            LiveStream.of(session, camera).setAudio(true);
        });
        table.put(AUDIO_STOP, (session, camera, payload) -> {
            LiveStream.of(session, camera).setAudio(false);
            onOff(session, camera, "audio", false, ov ? AUDIO_STOP_RESP : -1);
        });
        table.put(SPEAKER_START, (session, camera, payload) -> onOff(session, camera, "talk", true, ov ? SPEAKER_START_RESP : -1));
        table.put(SPEAKER_STOP, (session, camera, payload) -> onOff(session, camera, "talk", false, ov ? SPEAKER_STOP_RESP : -1));
        table.put(ov ? RECORD_START : MANU_REC_START, LiveViewHandlers::manualRecord);
        if (ov) {
            table.put(DOOR_OPEN_REQ, (session, camera, payload) -> openDoor(camera, 1));
            table.put(DOOR_OPEN_WITHOUT_POWER_REQ, (session, camera, payload) -> openDoor(camera, 2));
        } else {
            table.put(SET_RVDP_GATE_DOOR_REQ, LiveViewHandlers::gateDoor);
        }
    }

    /** Talk audio from the phone (channel 1: ADPCM of the OV series, 2: PCM of the base series). */
    static void talkAudio(Camera camera, int channel, byte[] data) {
        if (channel == CameraSession.CHANNEL_AV || channel == 2) {
            synchronized (camera) {
                camera.set("talkBytes", String.valueOf(camera.getInt("talkBytes") + data.length));
            }
        }
    }

    private static void onOff(CameraSession session, Camera camera, String key, boolean on, int replyType) throws IOException {
        camera.set(key, on ? "1" : "0");
        log(camera, key + (on ? " on" : " off"));
        if (replyType >= 0) {
            session.sendIoCtrl(replyType, new byte[8]);
        }
    }

    private static void manualRecord(CameraSession session, Camera camera, byte[] payload) {
        camera.set("recording", "1");
        log(camera, "manual recording started");
    }

    private static void gateDoor(CameraSession session, Camera camera, byte[] payload) throws IOException {
        int lock = payload[0];
        boolean ok = text(payload, 8, 16).equals(camera.get("adminPassword"));
        if (ok) {
            openDoor(camera, lock);
        } else {
            log(camera, "door lock " + lock + ": wrong admin password");
        }
        session.sendIoCtrl(SET_RVDP_GATE_DOOR_RESP, new byte[]{(byte) lock, 0, (byte) (ok ? 0 : -2), 0, 0, 0, 0, 0});
    }

    private static void openDoor(Camera camera, int lock) {
        synchronized (camera) {
            camera.set("door" + lock + "Opened", String.valueOf(camera.getInt("door" + lock + "Opened") + 1));
        }
        log(camera, "door lock " + lock + " opens");
    }
}
