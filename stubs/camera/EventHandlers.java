/*
 * Part of the camera stand-in (see CameraStandIn): the events on the camera's SD card, as the OV
 * series lists, sends and removes them (P2PDevOVSeriesOpt: fetchEventList, downloadEvent,
 * deleteEvent; P2PDev.ThreadSensorCamDownload; the app's io/EventList.kt and
 * extend/Ex_IOCTRLPlayRecord). register() adds them to the OV dispatch table of IoCtrlHandlers.
 * Times are Ex_DayTime_t in this machine's time zone (year 2 bytes, month 1-12, day, weekday,
 * hour, minute, second), as the OV series sends and reads them.
 *
 * - LIST_EVENT_REQ: a time; reply LIST_EVENT_RESP, the events of that time's hour up to it: a
 *   12-byte head (channel 4, byte 8 count high, byte 9 end 1, byte 10 count, byte 11 UTC 0) and
 *   12 bytes an event (time 8, type 1 photo / 2 video, status, photo number, 1 reserved). The
 *   app asks hour by hour, from its end time back to its start time.
 * - DOWNLOAD_EVENT_REQ: channel 4, time 8, type, photo number; reply DOWNLOAD_EVENT_RESP, 8
 *   bytes: byte 0 result (0, or 1 no such event), bytes 1-2 the number of frames (little endian).
 *   The phone then sends GET_PICTURE_RESP and the camera sends the file on the AV channel in
 *   frames of stream type 2, each with an AVFrameHead (byte 6 the percentage sent).
 * - REMOVE_EVENT_REQ: as DOWNLOAD_EVENT_REQ; the event goes; reply REMOVE_EVENT_RESP, 12 bytes,
 *   byte 0 result (0 removed, 1 no such event).
 *
 * Each camera has three events from when the stand-in first lists them: a photo 10 minutes ago,
 * a video 70 minutes ago and a photo 26 hours ago. Photos are JPEG pictures of the camera's
 * picture colour (javax.imageio), the video a one-second MP4 (jcodec). Camera state:
 * eventsRemoved, eventsSent (counts).
 */
package camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import javax.imageio.ImageIO;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

final class EventHandlers {

    static final int DOWNLOAD_EVENT_RESP = 1;
    static final int LIST_EVENT_REQ = 10;
    static final int LIST_EVENT_RESP = 11;
    static final int REMOVE_EVENT_REQ = 108;
    static final int REMOVE_EVENT_RESP = 109;
    static final int GET_PICTURE_RESP = 173;
    static final int DOWNLOAD_EVENT_REQ = 188;

    static final int TYPE_PHOTO = 1;
    static final int TYPE_VIDEO = 2;

    private static final int FRAME_BYTES = 8192;

    /** One event on the SD card; time is epoch milliseconds (whole seconds). */
    static final class Event {
        final long time;
        final int type;
        final int photoNumber;
        final byte[] file;

        Event(long time, int type, int photoNumber, byte[] file) {
            this.time = time;
            this.type = type;
            this.photoNumber = photoNumber;
            this.file = file;
        }
    }

    private static final Map<Camera, List<Event>> EVENTS = new WeakHashMap<>();
    private static final Map<CameraSession, Event> REQUESTED = new WeakHashMap<>();

    private EventHandlers() {
    }

    /** Adds the event commands to the dispatch table of series (the OV series has them). */
    static void register(Map<Integer, IoCtrlHandlers.Handler> table, Camera.Series series) {
        if (series != Camera.Series.OV) {
            return;
        }
        table.put(LIST_EVENT_REQ, EventHandlers::list);
        table.put(DOWNLOAD_EVENT_REQ, EventHandlers::download);
        table.put(GET_PICTURE_RESP, EventHandlers::sendFile);
        table.put(REMOVE_EVENT_REQ, EventHandlers::remove);
    }

    /** The camera's events, newest first, made on first use. */
    static List<Event> events(Camera camera) {
        synchronized (EVENTS) {
            List<Event> events = EVENTS.get(camera);
            if (events == null) {
                long now = System.currentTimeMillis() / 1000 * 1000;
                events = new ArrayList<>();
                events.add(new Event(now - 10 * 60_000L, TYPE_PHOTO, 1, jpeg(camera, 1)));
                events.add(new Event(now - 70 * 60_000L, TYPE_VIDEO, 0, mp4(camera)));
                events.add(new Event(now - 26 * 3_600_000L, TYPE_PHOTO, 1, jpeg(camera, 2)));
                EVENTS.put(camera, events);
            }
            return events;
        }
    }

    private static void list(CameraSession session, Camera camera, byte[] payload) throws IOException {
        long until = time(payload, 0);
        long hour = until - until % 3_600_000L;
        List<Event> found = new ArrayList<>();
        synchronized (EVENTS) {
            for (Event event : events(camera)) {
                if (event.time >= hour && event.time <= until) {
                    found.add(event);
                }
            }
        }
        ByteBuffer reply = ByteBuffer.allocate(12 + 12 * found.size()).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(0);
        reply.putInt(0);
        reply.put((byte) (found.size() >> 8));
        reply.put((byte) 1);
        reply.put((byte) found.size());
        reply.put((byte) 0);
        for (Event event : found) {
            reply.put(dayTime(event.time));
            reply.put((byte) event.type);
            reply.put((byte) 0);
            reply.put((byte) event.photoNumber);
            reply.put((byte) 0);
        }
        session.sendIoCtrl(LIST_EVENT_RESP, reply.array());
    }

    private static void download(CameraSession session, Camera camera, byte[] payload) throws IOException {
        Event event = find(camera, payload);
        synchronized (REQUESTED) {
            REQUESTED.put(session, event);
        }
        byte[] reply = new byte[8];
        if (event == null) {
            reply[0] = 1;
        } else {
            int frames = (event.file.length + FRAME_BYTES - 1) / FRAME_BYTES;
            reply[1] = (byte) frames;
            reply[2] = (byte) (frames >> 8);
        }
        session.sendIoCtrl(DOWNLOAD_EVENT_RESP, reply);
    }

    /** The phone is ready for the file asked for last: it goes in frames on the AV channel. */
    private static void sendFile(CameraSession session, Camera camera, byte[] payload) throws IOException {
        Event event;
        synchronized (REQUESTED) {
            event = REQUESTED.remove(session);
        }
        if (event == null) {
            return;
        }
        for (int offset = 0; offset < event.file.length; offset += FRAME_BYTES) {
            int length = Math.min(FRAME_BYTES, event.file.length - offset);
            byte[] frame = new byte[length];
            System.arraycopy(event.file, offset, frame, 0, length);
            byte[] head = new byte[16];
            head[6] = (byte) ((offset + length) * 100L / event.file.length);
            ByteBuffer.wrap(head, 8, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(length);
            session.sendEncrypted(CameraSession.CHANNEL_AV, CameraSession.STREAM_VIDEO, head, frame);
        }
        camera.set("eventsSent", String.valueOf(camera.getInt("eventsSent") + 1));
    }

    private static void remove(CameraSession session, Camera camera, byte[] payload) throws IOException {
        Event event = find(camera, payload);
        if (event != null) {
            synchronized (EVENTS) {
                events(camera).remove(event);
            }
            camera.set("eventsRemoved", String.valueOf(camera.getInt("eventsRemoved") + 1));
        }
        byte[] reply = new byte[12];
        reply[0] = (byte) (event == null ? 1 : 0);
        session.sendIoCtrl(REMOVE_EVENT_RESP, reply);
    }

    /** The event a DOWNLOAD_EVENT_REQ / REMOVE_EVENT_REQ names (time, type, photo number). */
    private static Event find(Camera camera, byte[] payload) {
        long time = time(payload, 4);
        int type = payload[12];
        int photoNumber = payload[13] & 0xFF;
        synchronized (EVENTS) {
            for (Event event : events(camera)) {
                if (event.time == time && event.type == type
                        && (type != TYPE_PHOTO || event.photoNumber == photoNumber)) {
                    return event;
                }
            }
        }
        return null;
    }

    private static long time(byte[] b, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set((b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8), b[offset + 2] - 1, b[offset + 3],
                b[offset + 5], b[offset + 6], b[offset + 7]);
        return calendar.getTimeInMillis();
    }

    private static byte[] dayTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        return new byte[] {(byte) year, (byte) (year >> 8), (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DATE), (byte) calendar.get(Calendar.DAY_OF_WEEK),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND)};
    }

    /** A 320x240 JPEG: the camera's picture colour with a lighter band (one per photo). */
    private static byte[] jpeg(Camera camera, int band) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = new Color(camera.getInt("pictureColor"));
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        g.setColor(color.brighter());
        g.fillRect(0, band * 60, 320, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One second of H.264 video at 5 frames a second in an MP4 file. */
    private static byte[] mp4(Camera camera) {
        try {
            File file = File.createTempFile("event", ".mp4");
            try {
                SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 5);
                int color = camera.getInt("pictureColor");
                for (int i = 0; i < 5; i++) {
                    Picture rgb = Picture.create(160, 128, ColorSpace.RGB);
                    byte[] data = rgb.getPlaneData(0);
                    for (int p = 0; p < 160 * 128; p++) {
                        boolean bar = (p % 160) / 32 == i;
                        data[p * 3] = (byte) ((bar ? 255 : (color >> 16) & 0xFF) - 128);
                        data[p * 3 + 1] = (byte) ((bar ? 255 : (color >> 8) & 0xFF) - 128);
                        data[p * 3 + 2] = (byte) ((bar ? 255 : color & 0xFF) - 128);
                    }
                    encoder.encodeNativeFrame(rgb);
                }
                encoder.finish();
                return Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
