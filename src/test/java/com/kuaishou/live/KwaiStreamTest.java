/*
 * Integration tests that run the stream client against a local socket server on a free port. The
 * onMessageArrive hook records every delivered message and its data type. Most tests connect with
 * fixed credentials, poll with waitFor until the expected traffic appears, then check the server's
 * received messages and rooms and the client's channel, ping future and event loop group. One test
 * drives decodeFrame directly with hand-built frames. tearDown always stops the client before the
 * server.
 */
package com.kuaishou.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.nano.MessageNano;
import com.kuaishou.live.biz.DataType;
import com.kuaishou.livestream.message.nano.LiveStreamMessages;
import com.kuaishou.livestream.wrapper.LiveStatus101;
import com.kuaishou.livestream.wrapper.LiveStatus103;
import com.kuaishou.livestream.wrapper.LiveStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import standin.KwaiSocketServer;

public class KwaiStreamTest {
    private KwaiSocketServer server;
    /**
     * Copy-on-write because client I/O threads add entries while the test thread reads them. The
     * tests match the two lists by index.
     */
    private final List<MessageNano> arrived = new CopyOnWriteArrayList<>();
    private final List<Integer> types = new CopyOnWriteArrayList<>();
    private final KwaiStream stream = new KwaiStream() {
        @Override
        public void onMessageArrive(int dataType, MessageNano message) {
            types.add(dataType);
            arrived.add(message);
        }

        @Override
        public void onPrintMessage(String msg) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back through port().
        server = new KwaiSocketServer(0);
    }

    @After
    public void tearDown() throws Exception {
        stream.stopConnect();
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, then fails with AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Sets the stream up as LiveActivity.startKwaiStream does. */
    private void connectAsLiveActivity(int pingInterval) throws Exception {
        stream.setAuthor(true);
        stream.setDeviceId("did-1");
        stream.setSocketServer("127.0.0.1", server.port());
        stream.setPingInterval(pingInterval);
        stream.setLiveStreamId("live-9");
        stream.setServiceToken("api-st");
        stream.setToken("tok");
        // Visitor id 123 must come back both as clientVisitorId in the first message and as
        // authorId when entering the room.
        stream.setVisitorId(Integer.valueOf("123"));
        stream.startConnect();
    }

    @Test
    public void handshakeSendsHorseRacingThenEntersTheRoom() throws Exception {
        connectAsLiveActivity(2);
        waitFor(() -> types.contains(DataType.SCEnterRoomAck));
        // Index 0: the horse-racing message must be the first thing the server receives.
        LiveStreamMessages.CSHorseRacing horse = (LiveStreamMessages.CSHorseRacing) server.received.get(0);
        assertEquals(123, horse.clientVisitorId);
        assertEquals("did-1", horse.deviceId);
        assertEquals("live-9", horse.liveStreamId);
        LiveStreamMessages.CSEnterRoom enter = (LiveStreamMessages.CSEnterRoom) server.received.stream()
                .filter(m -> m instanceof LiveStreamMessages.CSEnterRoom).findFirst().get();
        assertEquals("api-st", enter.serviceToken);
        assertEquals("tok", enter.token);
        assertEquals(123, enter.authorId);
        assertTrue(enter.isAuthor);
        // Pongs can interleave at any point, so they are filtered out before checking that the two
        // acks arrive in order.
        assertEquals(List.of(DataType.SCHorseRacingAck, DataType.SCEnterRoomAck),
                types.stream().filter(t -> t != DataType.PongMessage).collect(java.util.stream.Collectors.toList()));
        assertEquals("live-9", ((LiveStreamMessages.SCEnterRoomAck) arrived.get(types.indexOf(DataType.SCEnterRoomAck))).liveStreamId);
        assertEquals(1, server.rooms.get("live-9").size());
    }

    @Test
    public void pingsGetPongsAtTheInterval() throws Exception {
        long start = System.currentTimeMillis();
        connectAsLiveActivity(1);
        waitFor(() -> types.stream().filter(t -> t == DataType.PongMessage).count() >= 3);
        // Three pongs at a one-second interval take about two intervals; 1900 ms leaves 100 ms for
        // timer jitter.
        assertTrue(System.currentTimeMillis() - start >= 1900);
        // Pong payloads are delivered as LiveStatus101, matching how the pong helper below builds
        // them.
        assertTrue(arrived.stream().anyMatch(m -> m instanceof LiveStatus101));
    }

    @Test
    public void liveStopClosesOtherStatusIsPassedOn() throws Exception {
        connectAsLiveActivity(2);
        waitFor(() -> server.rooms.containsKey("live-9") && !server.rooms.get("live-9").isEmpty());
        // A status of 602 must reach the listener as LiveStatus103 while the channel stays open.
        server.sendStatus("live-9", 602, "warning");
        waitFor(() -> types.contains(DataType.LiveStatus103));
        assertTrue(stream.mChannel.isOpen());
        // Ending the live must deliver code 601, close the channel, cancel the ping future and
        // terminate the group.
        server.stopLive("live-9");
        waitFor(() -> arrived.stream().anyMatch(m -> m instanceof LiveStatus103 && ((LiveStatus103) m).code == 601));
        waitFor(() -> !stream.mChannel.isOpen());
        assertTrue(stream.mFuture.isCancelled());
        waitFor(() -> stream.mGroup.isTerminated());
        // A second stop after full shutdown must not throw.
        stream.stopConnect();
    }

    /**
     * Frame layout built here: version byte, magic, eight extra header bytes, a big-endian int
     * length, then the payload. The length is passed separately so a test can declare a length
     * that differs from the payload.
     */
    private static ByteBuf frame(int version, byte[] magic, int length, byte[] payload) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(version);
        buf.writeBytes(magic);
        buf.writeBytes(new byte[8]);
        buf.writeInt(length);
        buf.writeBytes(payload);
        return buf;
    }

    private static byte[] pong(String message) {
        LiveStatus101 status = new LiveStatus101();
        status.message = message;
        LiveStream stream = new LiveStream();
        stream.dataType = DataType.PongMessage;
        stream.data = MessageNano.toByteArray(status);
        return MessageNano.toByteArray(stream);
    }

    @Test
    public void decodeFrameWaitsRewindsAndSkipsBadFrames() throws Exception {
        byte[] payload = pong("p1");
        ByteBuf whole = frame(1, KwaiStream.magic, payload.length, payload);
        List<Object> out = new ArrayList<>();

        // First 10 bytes only: too few for the header, so the decoder must consume nothing.
        ByteBuf split = Unpooled.buffer().writeBytes(whole, 0, 10);
        stream.decodeFrame(null, split, out);
        assertEquals("header incomplete: nothing read", 0, split.readerIndex());
        // With 20 bytes the header is complete but the payload is not. The decoder must rewind to
        // the frame start so it can retry when more bytes arrive.
        split.writeBytes(whole, 10, 10);
        stream.decodeFrame(null, split, out);
        assertEquals("payload incomplete: rewound", 0, split.readerIndex());
        split.writeBytes(whole, 20, whole.readableBytes() - 20);
        // Once the rest arrives, the frame is fully consumed, one object goes to out, and the pong
        // reaches the listener.
        stream.decodeFrame(null, split, out);
        assertFalse(split.isReadable());
        assertEquals(1, out.size());
        assertEquals("p1", ((LiveStatus101) arrived.get(0)).message);

        ByteBuf badMagic = frame(1, new byte[]{1, 2, 3}, payload.length, payload);
        // Wrong magic: the reader index ends at 4, past the version byte and the three magic
        // bytes.
        stream.decodeFrame(null, badMagic, out);
        assertEquals(4, badMagic.readerIndex());
        ByteBuf badVersion = frame(2, KwaiStream.magic, payload.length, payload);
        // Wrong version: only the first byte is skipped.
        stream.decodeFrame(null, badVersion, out);
        assertEquals(1, badVersion.readerIndex());
        ByteBuf tooLong = frame(1, KwaiStream.magic, 128 * 1024, payload);
        // A declared length of 128 KiB is refused. The header is dropped, the payload stays
        // unread, and nothing is added to out.
        stream.decodeFrame(null, tooLong, out);
        assertEquals("header dropped", payload.length, tooLong.readableBytes());
        assertEquals(1, out.size());

        ByteBuf tagged = frame(1, KwaiStream.magic, payload.length, payload);
        // Byte 4 is the first extra-header byte after the version and three magic bytes; a changed
        // extra header must not stop decoding.
        tagged.setByte(4, 7);
        stream.decodeFrame(null, tagged, out);
        assertTrue(out.get(1) instanceof LiveStream);
        // Incoming extra-header bytes must not change the header used for outgoing frames.
        assertArrayEquals("outgoing frames keep their own header", new byte[8], KwaiStream.getExtraHeader());
    }

    @Test
    public void stopBeforeStartDoesNothingAfterItClosesAndStopsPings() throws Exception {
        // Stopping before any start must not throw.
        stream.stopConnect();
        connectAsLiveActivity(1);
        waitFor(() -> types.contains(DataType.PongMessage));
        stream.stopConnect();
        assertFalse(stream.mChannel.isOpen());
        assertTrue(stream.mFuture.isCancelled());
        int pings = (int) server.received.stream().filter(m -> m instanceof LiveStream).count();
        // 1.5 s is longer than the one-second ping interval, so a ping task still running would
        // have sent at least one more LiveStream.
        Thread.sleep(1500);
        assertEquals(pings, server.received.stream().filter(m -> m instanceof LiveStream).count());
        assertTrue(stream.mGroup.isShuttingDown());

        // With the server gone, a new connect must fail and leave the group shutting down.
        server.stop();
        try {
            connectAsLiveActivity(1);
            fail("nothing listens");
        } catch (Exception expected) {
        }
        assertTrue(stream.mGroup.isShuttingDown());
    }
}
