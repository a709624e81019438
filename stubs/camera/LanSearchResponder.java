/*
 * Part of the camera stand-in (see CameraStandIn): answers the app's LAN search
 * (sdk/p2p/device/LanSearchManager) over UDP on this machine.
 *
 * Query (32 bytes): "WAI0" at 0-3, the length 32 at 4-5 (big endian), a checksum at 24-27: the
 * inverted XOR of the big-endian 32-bit words, taken while bytes 24-27 are zero.
 * Reply, one per camera, to the query's sender (64 bytes): "WAI1" at 0-3, the length 64 at 4-5
 * (big endian), the DID at 16-32, the model at 48-63 (texts NUL-padded). LanSearchManager takes
 * the reply's source address as the camera's IP address.
 *
 * LanSearchManager binds UDP port 7200 itself and sends to the address and port of the settings
 * lansearch.address and lansearch.port, so on one machine this responder listens on another port
 * (CameraStandIn's default 17200) that lansearch.port names.
 */
package camera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class LanSearchResponder implements Runnable {

    private static final int QUERY_LENGTH = 32;
    private static final int REPLY_LENGTH = 64;

    private final CameraStandIn standIn;
    private final DatagramSocket socket;

    LanSearchResponder(CameraStandIn standIn, String host, int port) throws SocketException {
        this.standIn = standIn;
        this.socket = new DatagramSocket(new InetSocketAddress(host, port));
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                if (!isQuery(Arrays.copyOf(query.getData(), query.getLength()))) {
                    continue;
                }
                standIn.log("LAN search from " + query.getSocketAddress());
                for (Camera camera : standIn.cameras()) {
                    if (camera.getInt("apMode") != 0) continue; // still on its own access point (AccessPointHttp)
                    byte[] reply = reply(camera);
                    socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    standIn.log("LAN search: " + e);
                }
            }
        }
    }

    static boolean isQuery(byte[] data) {
        if (data.length != QUERY_LENGTH || !"WAI0".equals(new String(data, 0, 4, StandardCharsets.US_ASCII))) {
            return false;
        }
        ByteBuffer words = ByteBuffer.wrap(data);
        int checksum = words.getInt(24);
        int sum = 0;
        for (int i = 0; i < QUERY_LENGTH; i += 4) {
            sum ^= i == 24 ? 0 : words.getInt(i);
        }
        return ~sum == checksum;
    }

    static byte[] reply(Camera camera) {
        byte[] reply = new byte[REPLY_LENGTH];
        System.arraycopy("WAI1".getBytes(StandardCharsets.US_ASCII), 0, reply, 0, 4);
        ByteBuffer.wrap(reply).putShort(4, (short) REPLY_LENGTH);
        byte[] did = camera.did.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(did, 0, reply, 16, Math.min(did.length, 17));
        byte[] model = camera.get("model").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(model, 0, reply, 48, Math.min(model.length, 16));
        return reply;
    }
}
