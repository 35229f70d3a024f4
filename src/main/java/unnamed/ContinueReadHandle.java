/*
 * Tells a Netty read loop to keep reading only while the last read filled its attempt.
 */
package unnamed;

import io.netty.channel.ChannelConfig;
import io.netty.channel.RecvByteBufAllocator;

/**
 * 实现数据读取的控制,直到读不到数据或者读不满buff
 */
public final class ContinueReadHandle extends ReadHandleBase {

    public ContinueReadHandle(RecvByteBufAllocator.Handle handle, ChannelConfig config) {
        super(handle, config);
    }

    @Override
    public boolean shouldContinueReading() {
        // Example: an attempt of 1024 bytes that reads 1024 continues, while one that reads 512
        // stops.
        return canReadMore() && lastBytesRead() == attemptedBytesRead();
    }

}
