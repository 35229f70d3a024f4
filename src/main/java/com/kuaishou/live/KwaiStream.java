/*
 * Abstract client that opens a Netty TCP connection to a live-stream message server, sends framed
 * protobuf nano LiveStream envelopes and hands decoded server messages to a subclass through
 * onMessageArrive. startConnect builds a pipeline of encoder, frame decoder and printing handler,
 * connects, sends a CSHorseRacing request and starts a fixed-rate ping. When decodeFrame sees
 * SCHorseRacingAck it sends CSEnterRoom, so room entry always follows the horse-racing reply. A
 * 103 status carrying ERROR_LIVE_STOP goes through onError to stopConnect, which cancels the ping,
 * closes the channel and shuts down the event loop group. The request builders read the setter
 * fields at the moment each request is built.
 */
package com.kuaishou.live;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.kuaishou.live.biz.DataType;
import com.kuaishou.live.biz.ErrorCode;
import com.kuaishou.livestream.message.nano.LiveStreamMessages;
import com.kuaishou.livestream.wrapper.LivePing;
import com.kuaishou.livestream.wrapper.LiveStatus101;
import com.kuaishou.livestream.wrapper.LiveStatus103;
import com.kuaishou.livestream.wrapper.LiveStatus105;
import com.kuaishou.livestream.wrapper.LiveStream;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class KwaiStream {

    public String host;
    public int    port;
    /**
     * Period in seconds for the ping task, read once when startPingTimer schedules it; zero or a
     * negative value makes scheduleAtFixedRate throw IllegalArgumentException.
     */
    public int    pingInterval = 2;

    public int    visitorId;
    public String deviceId;
    public String liveStreamId;
    public String serviceToken;
    public String token;
    /**
     * Only CSEnterRoom carries this flag; CSHorseRacing always sends true.
     */
    public boolean              isAuthor = true;
    /**
     * Assigned only after connect succeeds; the ping task and the SCHorseRacingAck branch both
     * write through it.
     */
    public Channel              mChannel;
    public EventLoopGroup       mGroup;
    public ScheduledExecutorService scheduler;
    /**
     * Handle of the ping task, the one thing stopConnect cancels on the scheduler.
     */
    public ScheduledFuture          mFuture;

    /**
     * Written right after the version byte and compared byte by byte by hasMagic on every incoming
     * frame.
     */
    public static final byte[] magic      = new byte[]{0x1A, 0x2B, 0x3C};
    /**
     * Eight bytes, zero-filled by Java, written on encode and skipped unread on decode.
     */
    public static final byte[] extraHeader =  new byte[8];
    /**
     * 1 version byte + 3 magic + 4 length + 8 extra header = 16 bytes before the payload.
     */
    public static final int headerLength = 1 + magic.length + 4 + extraHeader.length;

    /**
     * Creates the single-thread scheduler that runs the ping task; the Netty group is created
     * later in startConnect.
     */
    public KwaiStream() {
        scheduler = Executors.newScheduledThreadPool(1);
    }

    /**
     * Called on the Netty event loop thread from decodeFrame for types 300, 101, 103, 105 and 307,
     * with the payload already parsed into the matching message class.
     */
    public abstract void onMessageArrive(int dataType, MessageNano message);

    /**
     * Only ERROR_LIVE_STOP does anything; every other code is ignored here.
     */
    public void onError(int code, String message) {
        if (code == ErrorCode.ERROR_LIVE_STOP) {
            onPrintMessage("stopConnect By code " + code + ", message " + message);
            try {
                stopConnect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setters return this so they can be chained before startConnect.
     */
    public KwaiStream setSocketServer(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    public KwaiStream setAuthor(boolean author) {
        isAuthor = author;
        return this;
    }

    public KwaiStream setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
        return this;
    }

    public KwaiStream setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public KwaiStream setVisitorId(int visitorId) {
        this.visitorId = visitorId;
        return this;
    }

    public KwaiStream setLiveStreamId(String liveStreamId) {
        this.liveStreamId = liveStreamId;
        return this;
    }

    public KwaiStream setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
        return this;
    }

    public KwaiStream setToken(String token) {
        this.token = token;
        return this;
    }

    /**
     * Returned as Object, but writeAndFlush still hands it to the encoder because the runtime type
     * is LiveStream.
     */
    public Object getCSEnterRoom() {
        LiveStream liveStream = new LiveStream();
        liveStream.dataType = DataType.CSEnterRoom;
        liveStream.unknownParam1 = 1;
        liveStream.unknownParam2 = 0L;
        liveStream.message = "";

        LiveStreamMessages.CSEnterRoom csEnterRoom = new LiveStreamMessages.CSEnterRoom();
        csEnterRoom.authorId = visitorId;
        csEnterRoom.liveStreamId = liveStreamId;
        csEnterRoom.deviceId = deviceId;
        csEnterRoom.serviceToken = serviceToken;
        csEnterRoom.token = token;
        csEnterRoom.isAuthor = isAuthor;
        csEnterRoom.appType = 21;
        csEnterRoom.appVer = "7.0.0.12382";
        csEnterRoom.attach = "";
        csEnterRoom.broadcastGiftToken = "";
        csEnterRoom.clientId = 2;
        csEnterRoom.expTag = "1_a/0_a0";
        csEnterRoom.firstEnter = true;
        csEnterRoom.kpf = "";
        csEnterRoom.kpn = "";
        csEnterRoom.lastErrorCode = 0;
        csEnterRoom.locale = "zh_CN";
        csEnterRoom.location = "0.0,0.0";
        csEnterRoom.operator = "WIFI";
        csEnterRoom.reconnectCount = 0;
        csEnterRoom.redPackId = "";
        csEnterRoom.sourceType = 0;

        // The inner request is serialized into the envelope's data bytes; the encoder later
        // serializes the whole envelope again, so the payload travels nested.
        liveStream.data = MessageNano.toByteArray(csEnterRoom);
        return liveStream;
    }

    /**
     * Builds a type 204 envelope; startConnect sends it first, and its ack triggers CSEnterRoom.
     */
    public Object getCSHorseRacing() {
        LiveStream liveStream = new LiveStream();
        liveStream.dataType = DataType.CSHorseRacing;
        liveStream.unknownParam1 = 1;
        liveStream.unknownParam2 = 0L;
        liveStream.message = "";

        LiveStreamMessages.CSHorseRacing csHorseRacing = new LiveStreamMessages.CSHorseRacing();
        csHorseRacing.clientVisitorId = visitorId;
        csHorseRacing.deviceId = deviceId;
        csHorseRacing.liveStreamId = liveStreamId;
        csHorseRacing.appVer = "7.0.0.12382";
        csHorseRacing.clientId = 2;
        csHorseRacing.horseTag = "";
        csHorseRacing.isAuthor = true;
        csHorseRacing.latitude = 0.0;
        csHorseRacing.longitude = 0.0;
        csHorseRacing.operator = "WIFI";
        csHorseRacing.sClientVisitorId = "";
        csHorseRacing.locale = "zh_CN";

        liveStream.data = MessageNano.toByteArray(csHorseRacing);
        return liveStream;
    }

    public void startConnect() throws InterruptedException {
        // Configure the client.
        mGroup = new NioEventLoopGroup();
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(mGroup)
            .channel(NioSocketChannel.class)
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    ChannelPipeline pipeline = ch.pipeline();
                    // Frame layout as written: version 1, three magic bytes, eight extra bytes,
                    // then a big-endian four-byte length and the envelope; a 20-byte envelope
                    // gives a 36-byte frame.
                    pipeline.addLast(new MessageToByteEncoder<LiveStream>() {
                        @Override
                        public void encode(ChannelHandlerContext ctx, LiveStream liveStream, ByteBuf out)
                            throws Exception {
                            onPrintMessage("\n* encode() | LiveStream Type " + liveStream.dataType);

                            out.writeByte(1);
                            out.writeBytes(getMagic());
                            out.writeBytes(getExtraHeader());

                            byte[] bytes = MessageNano.toByteArray(liveStream);
                            out.writeInt(bytes.length);
                            out.writeBytes(bytes);
                        }
                    });
                    // ByteToMessageDecoder keeps unread bytes across reads and calls decodeFrame
                    // again while it keeps consuming input, so partial frames survive until more
                    // bytes arrive.
                    pipeline.addLast(new ByteToMessageDecoder() {
                        @Override
                        public void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out)
                            throws Exception {
                            decodeFrame(ctx, msg, out);
                        }
                    });
                    // Receives each LiveStream that decodeFrame puts into out and only prints it;
                    // dispatch to the subclass has already happened inside decodeFrame.
                    pipeline.addLast(new SimpleChannelInboundHandler<LiveStream>() {
                        @Override
                        public void channelRead0(ChannelHandlerContext ctx, LiveStream liveStream) throws Exception {
                            System.out.println("channelRead0() | " + liveStream);
                        }
                    });
                }
            });

        // Start the client.
        ChannelFuture sync;
        try {
            // Blocks until the connect attempt finishes; on failure the group is shut down and the
            // exception rethrown, leaving mChannel unset.
            sync = bootstrap.connect(host, port).sync();
        } catch (Exception e) {
            // No channel to close, so the event loop threads end here.
            mGroup.shutdownGracefully();
            throw e;
        }

        // Must be set before the request and the ping timer below, since both write through
        // mChannel.
        mChannel = sync.channel();

        // Connected, then send a CSHorseRacing request
        mChannel.writeAndFlush(getCSHorseRacing());

        // Send ping at the configured interval
        startPingTimer();
    }

    /**
     * Each step is skipped while its field is still null, so calling this before startConnect does
     * nothing. A channel that is already closed is not closed again: its event loop may have ended.
     */
    public void stopConnect() throws InterruptedException {
        if (mFuture != null) {
            mFuture.cancel(true);
            onPrintMessage("mFuture.cancel()");
        }
        if (mChannel != null && mChannel.isOpen()) {
            mChannel.close().sync();
            onPrintMessage("mChannel.close().sync()");
        }
        if (mGroup != null) {
            mGroup.shutdownGracefully();
        }
    }

    /**
     * Initial delay 0 sends the first ping at once, then every pingInterval seconds; the task
     * reads mChannel, so startConnect has to assign it first.
     */
    public final void startPingTimer() {
        mFuture = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                onPrintMessage("- send live ping " + System.currentTimeMillis());
                mChannel.writeAndFlush(buildPingStream());

            }
        }, 0, pingInterval, TimeUnit.SECONDS);
    }

    /**
     * Returns without consuming anything when fewer than 16 bytes are buffered, so a split header
     * is simply read again on the next call.
     */
    public final void decodeFrame(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws InvalidProtocolBufferNanoException {
        onPrintMessage("\ndecode() | " + msg + ", " + out + ", " + System.currentTimeMillis());
        final int readableBytes = msg.readableBytes();
        if (readableBytes < headerLength) {
            onPrintMessage("decode() | Error length " + readableBytes);
            // Wait for the rest of the header
            return;
        }
        onPrintMessage("decode() | readableBytes " + readableBytes);

        // Marks the frame start so an incomplete body can rewind to it.
        msg.markReaderIndex();

        byte version = msg.readByte();
        // On a wrong version or magic the bytes already read stay consumed, so the decoder loop
        // retries from the next position in the buffer.
        if (version == 1) {
            byte[] readMagic = new byte[magic.length];
            msg.readBytes(readMagic);

            if (hasMagic(readMagic)) {
                msg.skipBytes(extraHeader.length);

                int dataLength = msg.readInt();
                onPrintMessage("decode() | dataLength " + dataLength);

                // Accepts lengths from 1 to 131071; otherwise the header stays consumed and
                // whatever follows is examined as the start of another frame.
                if (dataLength <= 0 || dataLength >= 128 * 1024) {
                    msg.discardReadBytes();
                    onPrintMessage("decode() | error bad dataLength " + dataLength);
                    return;
                }

                int remain = msg.readableBytes();
                // Example: length 100 with 60 bytes left resets to the mark, and the whole 16-byte
                // header is parsed again once the rest arrives.
                if (remain < dataLength) {
                    onPrintMessage("decode() | remain " + remain + " < expect " + dataLength);
                    msg.resetReaderIndex();
                    return;
                }

                byte[] data = new byte[dataLength];
                msg.readBytes(data);

                LiveStream liveStream = LiveStream.parseFrom(data);
                // Adding to out passes the envelope on to the printing handler after decode
                // returns, whatever its type.
                out.add(liveStream);

                onPrintMessage("decode() | dataType " + liveStream.dataType);
                int dataType = liveStream.dataType;

                // Types 310 and 308 are only logged and never reach onMessageArrive; unlisted
                // types get no handling beyond out.
                if (dataType == DataType.SCEnterRoomAck) {
                    LiveStreamMessages.SCEnterRoomAck ack = LiveStreamMessages.SCEnterRoomAck.parseFrom(liveStream.data);
                    onPrintMessage("decode() | SCEnterRoomAck " + ack);

                    onMessageArrive(liveStream.dataType, ack);
                } else if (dataType == DataType.SCFeedPush) {
                    onPrintMessage("decode() | SCFeedPush length " + liveStream.data.length);

                } else if (dataType == DataType.SCVoipSignal) {
                    onPrintMessage("decode() | SCVoipSignal length " + liveStream.data.length);

                } else if (dataType == DataType.PongMessage) {
                    // PongMessage is the same value as LiveStatus101.
                    LiveStatus101 liveStatus = LiveStatus101.mergeFrom(liveStream.data);
                    onPrintMessage("decode() | LiveStatus101 " + liveStatus.code + ", " + liveStatus.message);

                    onMessageArrive(liveStream.dataType, liveStatus);

                } else if (dataType == DataType.LiveStatus103) {
                    LiveStatus103 liveStatus = LiveStatus103.mergeFrom(liveStream.data);
                    onPrintMessage("decode() | LiveStatus103 " + liveStatus.code + ", " + liveStatus.message);

                    // onError runs before onMessageArrive, so for a stop code the connection is
                    // torn down before the subclass sees the status.
                    onError(liveStatus.code, liveStatus.message);

                    onMessageArrive(liveStream.dataType, liveStatus);

                } else if (dataType == DataType.LiveStatus105) {
                    LiveStatus105 liveStatus = LiveStatus105.mergeFrom(liveStream.data);
                    onPrintMessage("decode() | LiveStatus105 " + liveStatus.code + ", " + liveStatus.message);

                    onMessageArrive(liveStream.dataType, liveStatus);

                } else if (dataType == DataType.SCHorseRacingAck) {
                    LiveStreamMessages.SCHorseRacingAck ack = LiveStreamMessages.SCHorseRacingAck.parseFrom(liveStream.data);
                    onPrintMessage("decode() | SCHorseRacingAck " + ack);

                    onMessageArrive(liveStream.dataType, ack);

                    // SCHorseRacing is ready to go, then send a CSEnterRoom request
                    mChannel.writeAndFlush(getCSEnterRoom());

                }

            } else {
                onPrintMessage("decode() | error magic " + Arrays.toString(readMagic));
            }

        } else {
            onPrintMessage("decode() | error version " + version);
        }
    }

    /**
     * Expects an array of at least three bytes and compares exactly the three magic positions.
     */
    public final boolean hasMagic(byte[] readMagic) {
        return readMagic[0] == magic[0]
            && readMagic[1] == magic[1]
            && readMagic[2] == magic[2];
    }

    /**
     * Ping envelope uses dataType 1, which has no name in DataType, with the default LivePing as
     * payload.
     */
    public final LiveStream buildPingStream() {
        LiveStream liveStream = new LiveStream();
        liveStream.dataType = 1;
        liveStream.unknownParam1 = 1;
        liveStream.unknownParam2 = 0L;
        liveStream.message = "";
        liveStream.data = MessageNano.toByteArray(LivePing.getDefault());
        return liveStream;
    }

    /**
     * All diagnostics pass through here, so a subclass can override it to redirect or silence
     * logging.
     */
    public void onPrintMessage(String msg) {
        System.out.println(msg);
    }

    /**
     * Returns the shared static array itself, not a copy.
     */
    public static byte[] getMagic() {
        return magic;
    }

    public static byte[] getExtraHeader() {
        return extraHeader;
    }
}
