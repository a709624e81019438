/*
 * Part of the camera stand-in (see CameraStandIn): the firmware upload of the OV series, as the
 * app's OTAManager and P2PDev.sendFirmwareFile send it, and the cloud-binding flag
 * (P2PDev.setCloudBinded).
 *
 * - UPLOAD_FILE_START_REQ (238): file name 32 (text), size 4; the camera gets ready for the file
 *   and replies UPLOAD_FILE_START_RESP (239), 8 zero bytes.
 * - The file then comes on channel 1, one packet a chunk of at most 1004 bytes: AVStreamIOHead
 *   (size of the rest 3 bytes, stream IO type 5), a 16-byte head AES-encrypted with the session
 *   key (bytes 8-11 the chunk's size, 12-15 its number, counting from 0), the chunk unencrypted.
 *   Each chunk is answered with UPLOAD_FILE_TRANSFER_RESP (241): number 4, result 4 (0).
 * - UPLOAD_START_FW_UPGRADE_REQ (244): the camera checks what it took (all chunks in order, the
 *   announced size, a firmware image: its first line "FWIMAGE folder version", as the cloud
 *   stand-in makes them) and replies UPLOAD_START_FW_UPGRADE_RESP (245), 1 byte: 1 updated, 0 not.
 *   After an update it runs the new version (firmware, e.g. 640 -> "0.6.4.0"; firmwareMd5 is the
 *   image's MD5) and restarts: the session ends, and the device information of the next session
 *   reports the new version.
 * - CLOUD_BINDED (252): 1 byte, 1 when the DID is bound to a cloud account; kept as cloudBound.
 *   No reply.
 *
 * Camera state (Camera.get/set): firmware, firmwareMd5, firmwareUploads (count), cloudBound.
 */
package camera;

import static camera.IoCtrlHandlers.log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;

final class FirmwareHandlers {

    static final int UPLOAD_FILE_START_REQ = 238;
    static final int UPLOAD_FILE_START_RESP = 239;
    static final int UPLOAD_FILE_TRANSFER_RESP = 241;
    static final int UPLOAD_START_FW_UPGRADE_REQ = 244;
    static final int UPLOAD_START_FW_UPGRADE_RESP = 245;
    static final int CLOUD_BINDED = 252;
    static final int STREAM_FILE = 5;

    /** A file being taken in one session. */
    private static final class Upload {
        String name;
        int size;
        int chunks;
        boolean inOrder = true;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static final Map<CameraSession, Upload> uploads = new WeakHashMap<>();

    private FirmwareHandlers() {
    }

    static void register(Map<Integer, IoCtrlHandlers.Handler> table, Camera.Series series) {
        table.put(CLOUD_BINDED, (session, camera, payload) ->
                camera.set("cloudBound", payload.length > 0 && payload[0] == 1 ? "1" : "0"));
        if (series == Camera.Series.OV) {
            table.put(UPLOAD_FILE_START_REQ, FirmwareHandlers::start);
            table.put(UPLOAD_START_FW_UPGRADE_REQ, FirmwareHandlers::upgrade);
        }
    }

    private static void start(CameraSession session, Camera camera, byte[] payload) throws IOException {
        Upload upload = new Upload();
        int end = 0;
        while (end < 32 && end < payload.length && payload[end] != 0) {
            end++;
        }
        upload.name = new String(payload, 0, end, StandardCharsets.UTF_8);
        upload.size = ByteBuffer.wrap(payload, 32, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        synchronized (uploads) {
            uploads.put(session, upload);
        }
        log(camera, "taking " + upload.name + ", " + upload.size + " bytes");
        session.sendIoCtrl(UPLOAD_FILE_START_RESP, new byte[8]);
    }

    /**
     * Takes data of channel if it is a chunk of the file being uploaded (stream IO type 5 on
     * channel 1 after UPLOAD_FILE_START_REQ); false leaves it to the other handlers.
     */
    static boolean upload(CameraSession session, Camera camera, int channel, byte[] data, byte[] sessionKey) throws IOException {
        Upload upload;
        synchronized (uploads) {
            upload = uploads.get(session);
        }
        if (channel != CameraSession.CHANNEL_AV || upload == null || data.length < 20 || (data[3] & 0xFF) != STREAM_FILE
                || sessionKey == null) {
            return false;
        }
        byte[] head;
        try {
            head = CameraSession.aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 4, 20), sessionKey);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        ByteBuffer fields = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int size = Math.min(fields.getInt(8), data.length - 20);
        int number = fields.getInt(12);
        if (number != upload.chunks) {
            upload.inOrder = false;
        }
        upload.data.write(data, 20, size);
        upload.chunks++;
        ByteBuffer reply = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(number).putInt(0);
        session.sendIoCtrl(UPLOAD_FILE_TRANSFER_RESP, reply.array());
        return true;
    }

    private static void upgrade(CameraSession session, Camera camera, byte[] payload) throws IOException {
        Upload upload;
        synchronized (uploads) {
            upload = uploads.remove(session);
        }
        byte[] image = upload == null ? new byte[0] : upload.data.toByteArray();
        String version = upload != null && upload.inOrder && image.length == upload.size ? imageVersion(image) : null;
        if (version == null) {
            log(camera, "firmware update refused: " + (upload == null ? "no file" : image.length + " of " + upload.size
                    + " bytes in " + upload.chunks + " chunks" + (upload.inOrder ? "" : " out of order")));
            session.sendIoCtrl(UPLOAD_START_FW_UPGRADE_RESP, new byte[]{0});
            return;
        }
        camera.set("firmware", version);
        camera.set("firmwareMd5", md5(image));
        camera.set("firmwareUploads", String.valueOf(camera.getInt("firmwareUploads") + 1));
        log(camera, "firmware " + version + " installed (" + image.length + " bytes in " + upload.chunks + " chunks, md5 "
                + camera.get("firmwareMd5") + "); restarting");
        session.sendIoCtrl(UPLOAD_START_FW_UPGRADE_RESP, new byte[]{1});
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // the restart ends the session as a closed connection does
        throw new EOFException("camera restarts after the firmware update");
    }

    /** "FWIMAGE folder 640" -> "0.6.4.0"; null when the file is no firmware image. */
    private static String imageVersion(byte[] image) {
        int end = 0;
        while (end < image.length && end < 200 && image[end] != '\n') {
            end++;
        }
        String[] line = new String(image, 0, end, StandardCharsets.UTF_8).split(" ");
        if (line.length < 3 || !line[0].equals("FWIMAGE") || !line[line.length - 1].matches("\\d{1,4}")) {
            return null;
        }
        int n = Integer.parseInt(line[line.length - 1]);
        return (n / 1000 % 10) + "." + (n / 100 % 10) + "." + (n / 10 % 10) + "." + (n % 10);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
