package standin;

import com.google.protobuf.nano.MessageNano;
import com.kuaishou.livestream.message.nano.LiveStreamMessages;
import com.kuaishou.livestream.wrapper.LiveStatus101;
import com.kuaishou.livestream.wrapper.LiveStatus103;
import com.kuaishou.livestream.wrapper.LiveStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Kuaishou's live long-connection server, serving on 127.0.0.1 with the client's
 * framing (version 1, magic 1A 2B 3C, 8-byte extra header, 4-byte length, LiveStream). It answers
 * CSHorseRacing (204) with SCHorseRacingAck (307), CSEnterRoom (200) with SCEnterRoomAck (300) and
 * joins the client to that live's room, answers each ping (1) with a LiveStatus101 pong, and
 * tells a room's clients LiveStatus103 code 601 when the live is stopped.
 */
public final class KwaiSocketServer {
    public static final int LIVE_STOPPED = 601;

    /** every request received, in order */
    public final List<MessageNano> received = new CopyOnWriteArrayList<>();
    /** the clients in each live's room */
    public final Map<String, Set<Client>> rooms = new ConcurrentHashMap<>();
    public final Set<String> stoppedLives = ConcurrentHashMap.newKeySet();
    private final ServerSocket serverSocket;

    public KwaiSocketServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "kwai-socket-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** "127.0.0.1:port", as the relay hands it out in socketHostPorts */
    public String hostPort() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Set<Client> room : rooms.values()) {
            for (Client client : room) {
                client.close();
            }
        }
    }

    /**
     * The live has ended: its room's clients are told 601.
     */
    public void stopLive(String liveStreamId) {
        stoppedLives.add(liveStreamId);
        sendStatus(liveStreamId, LIVE_STOPPED, "直播已结束");
    }

    /**
     * A LiveStatus103 to every client in the live's room.
     */
    public void sendStatus(String liveStreamId, int code, String message) {
        LiveStatus103 status = new LiveStatus103();
        status.code = code;
        status.message = message;
        for (Client client : rooms.getOrDefault(liveStreamId, Set.of())) {
            client.send(103, status);
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Client client = new Client(serverSocket.accept());
                Thread reader = new Thread(client::read, "kwai-socket-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public final class Client {
        private final Socket socket;
        private final DataOutputStream out;
        public volatile String liveStreamId;
        public volatile int pings;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void read() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int version = in.readUnsignedByte();
                    byte[] magic = new byte[3];
                    in.readFully(magic);
                    in.readFully(new byte[8]);
                    int length = in.readInt();
                    if (version != 1 || magic[0] != 0x1A || magic[1] != 0x2B || magic[2] != 0x3C
                            || length <= 0 || length >= 128 * 1024) {
                        break;
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    handle(LiveStream.parseFrom(payload));
                }
            } catch (IOException ignored) {
                // the client left
            }
            close();
        }

        private void handle(LiveStream frame) throws IOException {
            if (frame.dataType == 204) {
                LiveStreamMessages.CSHorseRacing request = LiveStreamMessages.CSHorseRacing.parseFrom(frame.data);
                received.add(request);
                LiveStreamMessages.SCHorseRacingAck ack = new LiveStreamMessages.SCHorseRacingAck();
                ack.liveStreamId = request.liveStreamId;
                ack.horseTag = "horse-" + port();
                ack.serverTimestamp = System.currentTimeMillis();
                send(307, ack);
            } else if (frame.dataType == 200) {
                LiveStreamMessages.CSEnterRoom request = LiveStreamMessages.CSEnterRoom.parseFrom(frame.data);
                received.add(request);
                liveStreamId = request.liveStreamId;
                Set<Client> room = rooms.computeIfAbsent(liveStreamId, id -> ConcurrentHashMap.newKeySet());
                room.add(this);
                LiveStreamMessages.SCEnterRoomAck ack = new LiveStreamMessages.SCEnterRoomAck();
                ack.liveStreamId = liveStreamId;
                ack.onlineCount = room.size();
                ack.serverTimestamp = System.currentTimeMillis();
                send(300, ack);
                if (stoppedLives.contains(liveStreamId)) {
                    sendStatus(liveStreamId, LIVE_STOPPED, "直播已结束");
                }
            } else if (frame.dataType == 1) {
                received.add(frame);
                pings++;
                LiveStatus101 pong = new LiveStatus101();
                pong.message = String.valueOf(System.currentTimeMillis());
                send(101, pong);
            }
        }

        synchronized void send(int dataType, MessageNano message) {
            LiveStream frame = new LiveStream();
            frame.dataType = dataType;
            frame.unknownParam1 = 1;
            frame.data = MessageNano.toByteArray(message);
            byte[] payload = MessageNano.toByteArray(frame);
            try {
                out.writeByte(1);
                out.write(new byte[]{0x1A, 0x2B, 0x3C});
                out.write(new byte[8]);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            Set<Client> room = liveStreamId == null ? null : rooms.get(liveStreamId);
            if (room != null) {
                room.remove(this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
