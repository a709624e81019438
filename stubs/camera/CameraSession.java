/*
 * Part of the camera stand-in (see CameraStandIn): one P2P session of the PPPP stand-in's TCP
 * transport (framing in stubs/com/p2p/pppp_api/PPPP_APIs.java), seen from the camera's side.
 *
 * Handshake: "PPPP", DID length, DID; a DID of no camera gets status -4 (P2PDev: wrong DID, 5003)
 * and the connection is closed; a known DID gets status 0 and mode 0 (P2P).
 *
 * Channel 0 carries packets as P2PDev's sendIOCtrl and ThreadRecvIOCtrl write and read them:
 *   AVStreamIOHead (4 bytes: size of the rest, 3 bytes little endian; stream IO type, 1 byte)
 *   16-byte head (AVIOCtrlHead, or Ex_AuthHead for type 1), then the payload.
 * Stream IO types: 6 auth request (phone -> camera, no payload), 1 auth (REQ with a 16-byte
 * challenge, RESP with the challenge AES-encrypted with the view password, OK with the session
 * key AES-encrypted with the view password, FAILED), 4 IO control.
 * An IO control packet's 16-byte head is AES-encrypted with the session key, and its payload is
 * XORed with the head's key byte (offset 4), both ways (P2PDev.EncryptPacket/DecryptPacket).
 * Video goes on channel 1 as stream IO type 2 with an AVFrameHead, encrypted the same way.
 *
 * A base-series camera sends its challenge as soon as the session is open (P2PDevBaseOpt waits
 * for it); an OV-series camera sends it on the phone's auth request (P2PDevOVSeriesOpt sends one
 * after connecting). After a FAILED the session stays open, as the app expects: it stops
 * reconnecting and shows the wrong-password status.
 */
package camera;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class CameraSession implements Runnable {

    static final int STREAM_AUTH = 1;
    static final int STREAM_VIDEO = 2;
    static final int STREAM_IOCTRL = 4;
    static final int STREAM_AUTH_REQUEST = 6;

    static final int AUTH_REQ = 1;
    static final int AUTH_RESP = 2;
    static final int AUTH_OK = 3;
    static final int AUTH_FAILED = 4;

    static final int CHANNEL_IOCTRL = 0;
    static final int CHANNEL_AV = 1;

    private static final int STATUS_INVALID_ID = -4;
    private static final int CODEC_H264 = 3;
    private static final SecureRandom random = new SecureRandom();

    private final CameraStandIn standIn;
    private final Socket socket;
    private DataOutputStream out;
    private Camera camera;
    private Map<Integer, IoCtrlHandlers.Handler> handlers;
    private final ByteArrayOutputStream ioBuffer = new ByteArrayOutputStream();
    private byte[] challenge;
    private byte[] sessionKey;
    private byte nextXorKey = 1;
    private final long startTime = System.currentTimeMillis();

    CameraSession(CameraStandIn standIn, Socket socket) {
        this.standIn = standIn;
        this.socket = socket;
    }

    Camera camera() {
        return camera;
    }

    @Override
    public void run() {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            byte[] magic = new byte[4];
            in.readFully(magic);
            byte[] id = new byte[in.readUnsignedByte()];
            in.readFully(id);
            String did = new String(id, StandardCharsets.UTF_8);
            camera = "PPPP".equals(new String(magic, StandardCharsets.US_ASCII)) ? standIn.camera(did) : null;
            if (camera == null) {
                standIn.log("session refused for unknown DID " + did);
                synchronized (out) {
                    out.writeByte(STATUS_INVALID_ID);
                    out.flush();
                }
                return;
            }
            handlers = IoCtrlHandlers.forSeries(camera.series);
            synchronized (out) {
                out.writeByte(0);
                out.writeByte(0);
                out.flush();
            }
            standIn.log(did + ": session open (" + camera.series + " series)");
            if (camera.series == Camera.Series.BASE) {
                sendChallenge();
            }
            while (true) {
                int channel = in.read();
                if (channel < 0) {
                    break;
                }
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (channel == CHANNEL_IOCTRL) {
                    received(data);
                } else if (FirmwareHandlers.upload(this, camera, channel, data, sessionKey)) {
                    // a chunk of a firmware upload
                } else {
                    LiveViewHandlers.talkAudio(camera, channel, data);
                }
            }
        } catch (EOFException | SocketException e) {
            // the phone closed or reset the session, or the stand-in stopped
        } catch (IOException | GeneralSecurityException e) {
            standIn.log((camera == null ? "" : camera.did + ": ") + "session ended: " + e);
        } finally {
            if (camera != null) {
                standIn.log(camera.did + ": session closed");
            }
            standIn.closed(socket);
        }
    }

    /** Channel 0 is a byte stream: packets are taken out whole as they complete. */
    private void received(byte[] data) throws IOException, GeneralSecurityException {
        ioBuffer.write(data);
        byte[] bytes = ioBuffer.toByteArray();
        int pos = 0;
        while (bytes.length - pos >= 4) {
            int size = (bytes[pos] & 0xFF) | ((bytes[pos + 1] & 0xFF) << 8) | ((bytes[pos + 2] & 0xFF) << 16);
            if (bytes.length - pos - 4 < size) {
                break;
            }
            packet(bytes[pos + 3] & 0xFF, Arrays.copyOfRange(bytes, pos + 4, pos + 4 + size));
            pos += 4 + size;
        }
        ioBuffer.reset();
        ioBuffer.write(bytes, pos, bytes.length - pos);
    }

    private void packet(int streamType, byte[] body) throws IOException, GeneralSecurityException {
        if (streamType == STREAM_AUTH_REQUEST) {
            sendChallenge();
        } else if (streamType == STREAM_AUTH && body.length >= 32 && le16(body, 0) == AUTH_RESP) {
            authResponse(Arrays.copyOfRange(body, 16, 32));
        } else if (streamType == STREAM_IOCTRL && sessionKey != null && body.length >= 16) {
            byte[] head = aes(Cipher.DECRYPT_MODE, Arrays.copyOf(body, 16), sessionKey);
            int type = le16(head, 0);
            int size = Math.min(le16(head, 2), body.length - 16);
            byte[] payload = Arrays.copyOfRange(body, 16, 16 + size);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= head[4];
            }
            IoCtrlHandlers.Handler handler = handlers.get(type);
            if (handler == null) {
                standIn.log(camera.did + ": IO control " + type + " (0x" + Integer.toHexString(type) + ") not handled, " + size + " bytes");
            } else {
                handler.handle(this, camera, payload);
            }
        }
    }

    private void sendChallenge() throws IOException {
        challenge = new byte[16];
        random.nextBytes(challenge);
        sendAuth(AUTH_REQ, challenge);
    }

    private void authResponse(byte[] response) throws IOException, GeneralSecurityException {
        byte[] password = camera.get("viewPassword").getBytes(StandardCharsets.UTF_8);
        if (challenge != null && Arrays.equals(aes(Cipher.ENCRYPT_MODE, challenge, password), response)) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            sendAuth(AUTH_OK, aes(Cipher.ENCRYPT_MODE, key, password));
            sessionKey = key;
            standIn.log(camera.did + ": authorized");
        } else {
            sendAuth(AUTH_FAILED, new byte[0]);
            standIn.log(camera.did + ": wrong view password");
        }
        challenge = null;
    }

    private void sendAuth(int authType, byte[] payload) throws IOException {
        byte[] head = new byte[16];
        putLe16(head, 0, authType);
        putLe16(head, 2, payload.length);
        send(CHANNEL_IOCTRL, STREAM_AUTH, head, payload);
    }

    /** Sends one IO control reply or notice of type with payload (at most 5104 bytes). */
    void sendIoCtrl(int type, byte[] payload) throws IOException {
        byte[] head = new byte[16];
        putLe16(head, 0, type);
        putLe16(head, 2, payload.length);
        sendEncrypted(CHANNEL_IOCTRL, STREAM_IOCTRL, head, payload);
    }

    /** Sends one H.264 frame on the AV channel; keyFrame marks an I-frame (flag 0). */
    void sendVideoFrame(byte[] frame, boolean keyFrame) throws IOException {
        byte[] head = new byte[16];
        putLe16(head, 0, CODEC_H264);
        head[2] = 1;
        head[3] = (byte) (keyFrame ? 0 : 1);
        ByteBuffer.wrap(head, 8, 8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(frame.length).putInt((int) (System.currentTimeMillis() - startTime));
        sendEncrypted(CHANNEL_AV, STREAM_VIDEO, head, frame);
    }

    void sendEncrypted(int channel, int streamType, byte[] head, byte[] payload) throws IOException {
        byte[] data = payload.clone();
        synchronized (this) {
            head[4] = nextXorKey;
            nextXorKey = (byte) (nextXorKey * 5 + 3);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= head[4];
        }
        try {
            send(channel, streamType, aes(Cipher.ENCRYPT_MODE, head, sessionKey), data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void send(int channel, int streamType, byte[] head, byte[] payload) throws IOException {
        int size = head.length + payload.length;
        synchronized (out) {
            out.writeByte(channel);
            out.writeInt(4 + size);
            out.write(size & 0xFF);
            out.write((size >> 8) & 0xFF);
            out.write((size >> 16) & 0xFF);
            out.write(streamType);
            out.write(head);
            out.write(payload);
            out.flush();
        }
    }

    /**
     * One 16-byte AES block, ECB, with a 128-bit key made of the first 16 bytes of key, filled up
     * with zero bytes (as the app's AES helper makes keys from passwords of any length).
     */
    static byte[] aes(int mode, byte[] block, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
        return cipher.doFinal(block);
    }

    static int le16(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
    }

    static void putLe16(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    /** Whether this session's connection is still open. */
    boolean isOpen() {
        return !socket.isClosed();
    }
}
