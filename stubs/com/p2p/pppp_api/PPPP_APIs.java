/*
 * A stand-in for the vendor's native P2P library (PPPP), written from its callers (P2PDev and
 * AppSettingsActivity). It carries a device session over one TCP connection to the camera
 * stand-in on this machine and moves bytes on numbered channels, with the return codes that
 * P2PDev tests for.
 *
 * Address: system properties "pppp.host" (default 127.0.0.1) and "pppp.port" (default 21200).
 *
 * Wire protocol (all integers big-endian):
 *
 *   1. Handshake, client -> camera stand-in:
 *        4 bytes  ASCII "PPPP"
 *        1 byte   n, length of the DID in bytes (UTF-8)
 *        n bytes  the DID given to PPPP_Connect
 *      Camera stand-in -> client:
 *        1 byte   status, signed: 0 = accepted, negative = refused
 *        1 byte   mode (only when accepted): 0 = P2P, 1 = relay; PPPP_Check reports it
 *      A refusal status is what PPPP_Connect returns, unchanged; the stand-in then closes the
 *      connection. Codes: -4 invalid ID, -6 device not online. P2PDev stops retrying on -4 (and
 *      -8) as a wrong DID and retries on any other negative code.
 *
 *   2. After acceptance both sides send frames, in any order and at any time:
 *        1 byte   channel, 0..7 (P2PDev: 0 IOCTRL, 1 AV data device->phone and intercom
 *                 phone->device, 2 PCM intercom phone->device, 3 playback, 4 download)
 *        4 bytes  length of the data, 0..2^31-1
 *        length   data
 *      PPPP_Write sends its whole buffer as one frame. A receiver appends each frame's data to
 *      that channel's receive buffer; channels are byte streams, reads do not keep frame bounds.
 *      Frames for a channel above 7 are read and dropped.
 *
 *   3. End: PPPP_Close half-closes (TCP FIN after all written frames) and keeps reading until
 *      the peer closes or 5 s pass; PPPP_ForceClose resets the connection (TCP RST) at once. A
 *      side that reads end-of-stream or a reset treats the session as closed by the remote.
 *
 * Return codes: 0 success; -1 not initialized; -3 time-out (PPPP_Read got fewer bytes than asked
 * for in time; also a connect or handshake that timed out); -4 / -6 as the camera stand-in
 * refuses; -6 also when nothing accepts the TCP connection; -11 invalid session handle; -12
 * session closed by the remote; -14 session closed by PPPP_Close/PPPP_ForceClose; -20 connect
 * aborted by PPPP_Connect_Break. P2PDev also tests -13 (closed on time-out), which this transport
 * does not produce: a lost TCP connection shows as -12.
 */
package com.p2p.pppp_api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PPPP_APIs {

    /** Version of this stand-in, one byte per part, major in the highest byte: 1.0.0.0. */
    public static int ms_verAPI = 0x01000000;

    private static final int ERROR_PPPP_SUCCESSFUL = 0;
    private static final int ERROR_PPPP_NOT_INITIALIZED = -1;
    private static final int ERROR_PPPP_TIME_OUT = -3;
    private static final int ERROR_PPPP_DEVICE_NOT_ONLINE = -6;
    private static final int ERROR_PPPP_INVALID_SESSION_HANDLE = -11;
    private static final int ERROR_PPPP_SESSION_CLOSED_REMOTE = -12;
    private static final int ERROR_PPPP_SESSION_CLOSED_CALLED = -14;
    private static final int ERROR_PPPP_USER_CONNECT_BREAK = -20;

    private static final int DEFAULT_PORT = 21200;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int CLOSE_WAIT_MS = 5000;
    private static final int CHANNEL_COUNT = 8;
    private static final byte[] MAGIC = {'P', 'P', 'P', 'P'};

    private static final Object lock = new Object();
    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static final Set<Socket> connecting = new HashSet<>();
    private static boolean initialized;
    private static int nextHandle;
    private static int breakGeneration;

    /** Takes the library's encoded init string; it is not read. */
    public static int PPPP_Initialize(byte[] initString) {
        synchronized (lock) {
            initialized = true;
        }
        return ERROR_PPPP_SUCCESSFUL;
    }

    /** Resets every open session and refuses new connects until PPPP_Initialize. */
    public static int PPPP_DeInitialize() {
        List<Integer> handles;
        synchronized (lock) {
            initialized = false;
            handles = new ArrayList<>(sessions.keySet());
        }
        for (int handle : handles) {
            PPPP_ForceClose(handle);
        }
        return ERROR_PPPP_SUCCESSFUL;
    }

    /**
     * Opens a session with the device did through the camera stand-in. Returns a handle (0 or
     * more) or a negative code. LAN search and the UDP port do not apply to this transport.
     */
    public static int PPPP_Connect(String did, byte enableLanSearch, int udpPort) {
        Socket socket = new Socket();
        int generation;
        synchronized (lock) {
            if (!initialized) {
                return ERROR_PPPP_NOT_INITIALIZED;
            }
            generation = breakGeneration;
            connecting.add(socket);
        }
        try {
            String host = System.getProperty("pppp.host", "127.0.0.1");
            int port = Integer.getInteger("pppp.port", DEFAULT_PORT);
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] id = did.getBytes(StandardCharsets.UTF_8);
            out.write(MAGIC);
            out.writeByte(id.length);
            out.write(id);
            out.flush();
            int status = in.readByte();
            if (status != ERROR_PPPP_SUCCESSFUL) {
                closeQuietly(socket);
                return status;
            }
            int mode = in.readUnsignedByte();
            socket.setSoTimeout(0);
            Session session;
            synchronized (lock) {
                if (generation != breakGeneration) {
                    closeQuietly(socket);
                    return ERROR_PPPP_USER_CONNECT_BREAK;
                }
                session = new Session(nextHandle++, socket, in, out, mode);
                sessions.put(session.handle, session);
            }
            session.startReader();
            return session.handle;
        } catch (SocketTimeoutException e) {
            closeQuietly(socket);
            return brokenSince(generation) ? ERROR_PPPP_USER_CONNECT_BREAK : ERROR_PPPP_TIME_OUT;
        } catch (IOException e) {
            closeQuietly(socket);
            return brokenSince(generation) ? ERROR_PPPP_USER_CONNECT_BREAK : ERROR_PPPP_DEVICE_NOT_ONLINE;
        } finally {
            synchronized (lock) {
                connecting.remove(socket);
            }
        }
    }

    /** Aborts every PPPP_Connect still in progress; each returns -20. */
    public static int PPPP_Connect_Break() {
        synchronized (lock) {
            breakGeneration++;
            for (Socket socket : connecting) {
                closeQuietly(socket);
            }
        }
        return ERROR_PPPP_SUCCESSFUL;
    }

    /** 0 while the session is open, with mode filled in; otherwise the close code or -11. */
    public static int PPPP_Check(int sessionHandle, st_PPPP_Session sessionInfo) {
        Session session = find(sessionHandle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        synchronized (session) {
            if (session.closedBy != ERROR_PPPP_SUCCESSFUL) {
                return session.closedBy;
            }
        }
        sessionInfo.mode = session.mode;
        return ERROR_PPPP_SUCCESSFUL;
    }

    /**
     * Sends size bytes of data on channel as one frame. Returns size once the bytes are handed to
     * TCP, or a negative code.
     */
    public static int PPPP_Write(int sessionHandle, byte channel, byte[] data, int size) {
        Session session = find(sessionHandle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        synchronized (session) {
            if (session.closedBy != ERROR_PPPP_SUCCESSFUL) {
                return session.closedBy;
            }
        }
        try {
            synchronized (session.out) {
                session.out.writeByte(channel);
                session.out.writeInt(size);
                session.out.write(data, 0, size);
                session.out.flush();
            }
            return size;
        } catch (IOException e) {
            return session.closed(ERROR_PPPP_SESSION_CLOSED_REMOTE);
        }
    }

    /**
     * Reads sizeToRead[0] bytes of channel into data, waiting up to timeoutMs. Returns 0 when all
     * arrived. Otherwise it hands over what is there, sets sizeToRead[0] to that count and returns
     * -3 (time-out) or the session's close code.
     */
    public static int PPPP_Read(int sessionHandle, byte channel, byte[] data, int[] sizeToRead, int timeoutMs) {
        Session session = find(sessionHandle);
        if (session == null) {
            sizeToRead[0] = 0;
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        int wanted = sizeToRead[0];
        ChannelBuffer buffer = session.channels[channel];
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (session) {
            while (buffer.count < wanted && session.closedBy == ERROR_PPPP_SUCCESSFUL) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    session.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            int n = Math.min(wanted, buffer.count);
            buffer.take(data, n);
            sizeToRead[0] = n;
            if (n == wanted) {
                return ERROR_PPPP_SUCCESSFUL;
            }
            if (session.closedBy != ERROR_PPPP_SUCCESSFUL) {
                return session.closedBy;
            }
            return ERROR_PPPP_TIME_OUT;
        }
    }

    /**
     * Fills writeSize[0] with the bytes still waiting to be sent (always 0: PPPP_Write hands its
     * frame to TCP before it returns) and readSize[0] with the bytes received on channel and not
     * yet read. Returns 0 or the session's close code.
     */
    public static int PPPP_Check_Buffer(int sessionHandle, byte channel, int[] writeSize, int[] readSize) {
        Session session = find(sessionHandle);
        writeSize[0] = 0;
        if (session == null) {
            readSize[0] = 0;
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        synchronized (session) {
            readSize[0] = session.channels[channel].count;
            return session.closedBy;
        }
    }

    /** Closes the session after the frames already written; the handle is invalid afterwards. */
    public static int PPPP_Close(int sessionHandle) {
        Session session = remove(sessionHandle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        session.closed(ERROR_PPPP_SESSION_CLOSED_CALLED);
        try {
            synchronized (session.out) {
                session.socket.setSoTimeout(CLOSE_WAIT_MS);
                session.socket.shutdownOutput();
            }
        } catch (IOException e) {
            closeQuietly(session.socket);
        }
        // the reader thread closes the socket when the peer closes or the wait runs out
        return ERROR_PPPP_SUCCESSFUL;
    }

    /** Resets the connection at once; the handle is invalid afterwards. */
    public static int PPPP_ForceClose(int sessionHandle) {
        Session session = remove(sessionHandle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        session.closed(ERROR_PPPP_SESSION_CLOSED_CALLED);
        try {
            session.socket.setSoLinger(true, 0);
        } catch (IOException e) {
            // closed already
        }
        closeQuietly(session.socket);
        return ERROR_PPPP_SUCCESSFUL;
    }

    private static Session find(int handle) {
        synchronized (lock) {
            return sessions.get(handle);
        }
    }

    private static Session remove(int handle) {
        synchronized (lock) {
            return sessions.remove(handle);
        }
    }

    private static boolean brokenSince(int generation) {
        synchronized (lock) {
            return generation != breakGeneration;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }

    /** One TCP connection; the object's monitor guards closedBy and the channel buffers. */
    private static final class Session {
        final int handle;
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final int mode;
        final ChannelBuffer[] channels = new ChannelBuffer[CHANNEL_COUNT];
        int closedBy = ERROR_PPPP_SUCCESSFUL;

        Session(int handle, Socket socket, DataInputStream in, DataOutputStream out, int mode) {
            this.handle = handle;
            this.socket = socket;
            this.in = in;
            this.out = out;
            this.mode = mode;
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                channels[i] = new ChannelBuffer();
            }
        }

        /** Records the first close code, wakes the waiting readers and returns the code kept. */
        synchronized int closed(int code) {
            if (closedBy == ERROR_PPPP_SUCCESSFUL) {
                closedBy = code;
            }
            notifyAll();
            return closedBy;
        }

        void startReader() {
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readFrames();
                }
            }, "PPPP-session-" + handle);
            reader.setDaemon(true);
            reader.start();
        }

        private void readFrames() {
            try {
                while (true) {
                    int channel = in.read();
                    if (channel < 0) {
                        break;
                    }
                    int length = in.readInt();
                    byte[] data = new byte[length];
                    in.readFully(data);
                    if (channel < CHANNEL_COUNT) {
                        synchronized (this) {
                            channels[channel].append(data);
                            notifyAll();
                        }
                    }
                }
            } catch (IOException e) {
                // reset, time-out after PPPP_Close, or socket closed here
            }
            closed(ERROR_PPPP_SESSION_CLOSED_REMOTE);
            closeQuietly(socket);
        }
    }

    /** Received bytes of one channel not yet read, oldest first. */
    private static final class ChannelBuffer {
        byte[] bytes = new byte[4096];
        int start;
        int count;

        void append(byte[] data) {
            if (start + count + data.length > bytes.length) {
                byte[] grown = bytes;
                if (count + data.length > bytes.length) {
                    grown = new byte[Math.max(bytes.length * 2, count + data.length)];
                }
                System.arraycopy(bytes, start, grown, 0, count);
                bytes = grown;
                start = 0;
            }
            System.arraycopy(data, 0, bytes, start + count, data.length);
            count += data.length;
        }

        void take(byte[] dest, int n) {
            System.arraycopy(bytes, start, dest, 0, n);
            start += n;
            count -= n;
            if (count == 0) {
                start = 0;
            }
        }
    }
}
