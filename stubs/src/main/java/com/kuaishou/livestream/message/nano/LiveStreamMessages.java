/*
 * Protobuf-nano messages for entering a room and horse racing, with their acks. Each constructor
 * calls clear(), which sets every field to its default and cachedSize to -1 so no stale size is
 * reused. writeTo and computeSerializedSize test the same fields in the same order, so a field
 * added to one must be added to the other. A field left at 0, false or an empty string is never
 * written, so it reads back as its default. mergeFrom switches on tag = field number * 8 + wire
 * type: 0 for varints, 1 for doubles and 2 for strings. It returns at tag 0, the end of input, and
 * skips any other tag through parseUnknownField.
 */
package com.kuaishou.livestream.message.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Stand-in for Kuaishou's live-stream protocol messages (not published): protobuf-nano messages
 * with the fields the client sets and reads; the field numbers are this project's own.
 */
public final class LiveStreamMessages {

    public static final class CSEnterRoom extends MessageNano {
        public int authorId;
        public String liveStreamId;
        public String deviceId;
        public String serviceToken;
        public String token;
        public boolean isAuthor;
        public int appType;
        public String appVer;
        public String attach;
        public String broadcastGiftToken;
        public int clientId;
        public String expTag;
        public boolean firstEnter;
        public String kpf;
        public String kpn;
        public int lastErrorCode;
        public String locale;
        public String location;
        public String operator;
        public int reconnectCount;
        public String redPackId;
        public int sourceType;

        public CSEnterRoom() {
            clear();
        }

        public CSEnterRoom clear() {
            authorId = 0;
            liveStreamId = "";
            deviceId = "";
            serviceToken = "";
            token = "";
            isAuthor = false;
            appType = 0;
            appVer = "";
            attach = "";
            broadcastGiftToken = "";
            clientId = 0;
            expTag = "";
            firstEnter = false;
            kpf = "";
            kpn = "";
            lastErrorCode = 0;
            locale = "";
            location = "";
            operator = "";
            reconnectCount = 0;
            redPackId = "";
            sourceType = 0;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (authorId != 0) {
                output.writeInt32(1, authorId);
            }
            if (!liveStreamId.equals("")) {
                output.writeString(2, liveStreamId);
            }
            if (!deviceId.equals("")) {
                output.writeString(3, deviceId);
            }
            if (!serviceToken.equals("")) {
                output.writeString(4, serviceToken);
            }
            if (!token.equals("")) {
                output.writeString(5, token);
            }
            if (isAuthor) {
                output.writeBool(6, isAuthor);
            }
            if (appType != 0) {
                output.writeInt32(7, appType);
            }
            if (!appVer.equals("")) {
                output.writeString(8, appVer);
            }
            if (!attach.equals("")) {
                output.writeString(9, attach);
            }
            if (!broadcastGiftToken.equals("")) {
                output.writeString(10, broadcastGiftToken);
            }
            if (clientId != 0) {
                output.writeInt32(11, clientId);
            }
            if (!expTag.equals("")) {
                output.writeString(12, expTag);
            }
            if (firstEnter) {
                output.writeBool(13, firstEnter);
            }
            if (!kpf.equals("")) {
                output.writeString(14, kpf);
            }
            if (!kpn.equals("")) {
                output.writeString(15, kpn);
            }
            if (lastErrorCode != 0) {
                output.writeInt32(16, lastErrorCode);
            }
            if (!locale.equals("")) {
                output.writeString(17, locale);
            }
            if (!location.equals("")) {
                output.writeString(18, location);
            }
            if (!operator.equals("")) {
                output.writeString(19, operator);
            }
            if (reconnectCount != 0) {
                output.writeInt32(20, reconnectCount);
            }
            if (!redPackId.equals("")) {
                output.writeString(21, redPackId);
            }
            if (sourceType != 0) {
                output.writeInt32(22, sourceType);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (authorId != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, authorId);
            }
            if (!liveStreamId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, liveStreamId);
            }
            if (!deviceId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, deviceId);
            }
            if (!serviceToken.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, serviceToken);
            }
            if (!token.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(5, token);
            }
            if (isAuthor) {
                size += CodedOutputByteBufferNano.computeBoolSize(6, isAuthor);
            }
            if (appType != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(7, appType);
            }
            if (!appVer.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(8, appVer);
            }
            if (!attach.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(9, attach);
            }
            if (!broadcastGiftToken.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(10, broadcastGiftToken);
            }
            if (clientId != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(11, clientId);
            }
            if (!expTag.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(12, expTag);
            }
            if (firstEnter) {
                size += CodedOutputByteBufferNano.computeBoolSize(13, firstEnter);
            }
            if (!kpf.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(14, kpf);
            }
            if (!kpn.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(15, kpn);
            }
            if (lastErrorCode != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(16, lastErrorCode);
            }
            if (!locale.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(17, locale);
            }
            if (!location.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(18, location);
            }
            if (!operator.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(19, operator);
            }
            if (reconnectCount != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(20, reconnectCount);
            }
            if (!redPackId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(21, redPackId);
            }
            if (sourceType != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(22, sourceType);
            }
            return size;
        }

        @Override
        public CSEnterRoom mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        authorId = input.readInt32();
                        break;
                    case 18:
                        liveStreamId = input.readString();
                        break;
                    case 26:
                        deviceId = input.readString();
                        break;
                    case 34:
                        serviceToken = input.readString();
                        break;
                    case 42:
                        token = input.readString();
                        break;
                    case 48:
                        isAuthor = input.readBool();
                        break;
                    case 56:
                        appType = input.readInt32();
                        break;
                    case 66:
                        appVer = input.readString();
                        break;
                    case 74:
                        attach = input.readString();
                        break;
                    case 82:
                        broadcastGiftToken = input.readString();
                        break;
                    case 88:
                        clientId = input.readInt32();
                        break;
                    case 98:
                        expTag = input.readString();
                        break;
                    case 104:
                        firstEnter = input.readBool();
                        break;
                    case 114:
                        kpf = input.readString();
                        break;
                    case 122:
                        kpn = input.readString();
                        break;
                    // Field 16 with wire type 0 gives tag 16 * 8 = 128, the first tag here that
                    // needs two varint bytes.
                    case 128:
                        lastErrorCode = input.readInt32();
                        break;
                    case 138:
                        locale = input.readString();
                        break;
                    case 146:
                        location = input.readString();
                        break;
                    case 154:
                        operator = input.readString();
                        break;
                    case 160:
                        reconnectCount = input.readInt32();
                        break;
                    case 170:
                        redPackId = input.readString();
                        break;
                    case 176:
                        sourceType = input.readInt32();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        public static CSEnterRoom parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CSEnterRoom(), data);
        }
    }

    public static final class CSHorseRacing extends MessageNano {
        public int clientVisitorId;
        public String deviceId;
        public String liveStreamId;
        public String appVer;
        public int clientId;
        public String horseTag;
        public boolean isAuthor;
        public double latitude;
        public double longitude;
        public String operator;
        public String sClientVisitorId;
        public String locale;

        public CSHorseRacing() {
            clear();
        }

        public CSHorseRacing clear() {
            clientVisitorId = 0;
            deviceId = "";
            liveStreamId = "";
            appVer = "";
            clientId = 0;
            horseTag = "";
            isAuthor = false;
            latitude = 0D;
            longitude = 0D;
            operator = "";
            sClientVisitorId = "";
            locale = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (clientVisitorId != 0) {
                output.writeInt32(1, clientVisitorId);
            }
            if (!deviceId.equals("")) {
                output.writeString(2, deviceId);
            }
            if (!liveStreamId.equals("")) {
                output.writeString(3, liveStreamId);
            }
            if (!appVer.equals("")) {
                output.writeString(4, appVer);
            }
            if (clientId != 0) {
                output.writeInt32(5, clientId);
            }
            if (!horseTag.equals("")) {
                output.writeString(6, horseTag);
            }
            if (isAuthor) {
                output.writeBool(7, isAuthor);
            }
            // Comparing raw bits means -0.0, whose bits differ from 0.0, is still written, while
            // 0.0 is left out.
            if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(0D)) {
                output.writeDouble(8, latitude);
            }
            if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(0D)) {
                output.writeDouble(9, longitude);
            }
            if (!operator.equals("")) {
                output.writeString(10, operator);
            }
            if (!sClientVisitorId.equals("")) {
                output.writeString(11, sClientVisitorId);
            }
            if (!locale.equals("")) {
                output.writeString(12, locale);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (clientVisitorId != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, clientVisitorId);
            }
            if (!deviceId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, deviceId);
            }
            if (!liveStreamId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, liveStreamId);
            }
            if (!appVer.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(4, appVer);
            }
            if (clientId != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(5, clientId);
            }
            if (!horseTag.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(6, horseTag);
            }
            if (isAuthor) {
                size += CodedOutputByteBufferNano.computeBoolSize(7, isAuthor);
            }
            if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(0D)) {
                size += CodedOutputByteBufferNano.computeDoubleSize(8, latitude);
            }
            if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(0D)) {
                size += CodedOutputByteBufferNano.computeDoubleSize(9, longitude);
            }
            if (!operator.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(10, operator);
            }
            if (!sClientVisitorId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(11, sClientVisitorId);
            }
            if (!locale.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(12, locale);
            }
            return size;
        }

        @Override
        public CSHorseRacing mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        clientVisitorId = input.readInt32();
                        break;
                    case 18:
                        deviceId = input.readString();
                        break;
                    case 26:
                        liveStreamId = input.readString();
                        break;
                    case 34:
                        appVer = input.readString();
                        break;
                    case 40:
                        clientId = input.readInt32();
                        break;
                    case 50:
                        horseTag = input.readString();
                        break;
                    case 56:
                        isAuthor = input.readBool();
                        break;
                    // Field 8 as a 64-bit double, wire type 1, gives tag 8 * 8 + 1 = 65; field 9
                    // gives 73.
                    case 65:
                        latitude = input.readDouble();
                        break;
                    case 73:
                        longitude = input.readDouble();
                        break;
                    case 82:
                        operator = input.readString();
                        break;
                    case 90:
                        sClientVisitorId = input.readString();
                        break;
                    case 98:
                        locale = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        public static CSHorseRacing parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new CSHorseRacing(), data);
        }
    }

    public static final class SCEnterRoomAck extends MessageNano {
        public String liveStreamId;
        public int onlineCount;
        public long serverTimestamp;

        public SCEnterRoomAck() {
            clear();
        }

        public SCEnterRoomAck clear() {
            liveStreamId = "";
            onlineCount = 0;
            serverTimestamp = 0L;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!liveStreamId.equals("")) {
                output.writeString(1, liveStreamId);
            }
            if (onlineCount != 0) {
                output.writeInt32(2, onlineCount);
            }
            if (serverTimestamp != 0L) {
                output.writeInt64(3, serverTimestamp);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!liveStreamId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, liveStreamId);
            }
            if (onlineCount != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, onlineCount);
            }
            if (serverTimestamp != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, serverTimestamp);
            }
            return size;
        }

        @Override
        public SCEnterRoomAck mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        liveStreamId = input.readString();
                        break;
                    case 16:
                        onlineCount = input.readInt32();
                        break;
                    case 24:
                        serverTimestamp = input.readInt64();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        public static SCEnterRoomAck parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new SCEnterRoomAck(), data);
        }
    }

    public static final class SCHorseRacingAck extends MessageNano {
        public String liveStreamId;
        public String horseTag;
        public long serverTimestamp;

        public SCHorseRacingAck() {
            clear();
        }

        public SCHorseRacingAck clear() {
            liveStreamId = "";
            horseTag = "";
            serverTimestamp = 0L;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (!liveStreamId.equals("")) {
                output.writeString(1, liveStreamId);
            }
            if (!horseTag.equals("")) {
                output.writeString(2, horseTag);
            }
            if (serverTimestamp != 0L) {
                output.writeInt64(3, serverTimestamp);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!liveStreamId.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, liveStreamId);
            }
            if (!horseTag.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(2, horseTag);
            }
            if (serverTimestamp != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(3, serverTimestamp);
            }
            return size;
        }

        @Override
        public SCHorseRacingAck mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        liveStreamId = input.readString();
                        break;
                    case 18:
                        horseTag = input.readString();
                        break;
                    case 24:
                        serverTimestamp = input.readInt64();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                }
            }
        }

        public static SCHorseRacingAck parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new SCHorseRacingAck(), data);
        }
    }
}
