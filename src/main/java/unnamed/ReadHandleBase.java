/*
 * Netty receive handle that hands buffer sizing and counting to another handle but routes
 * continueReading to subclass logic. canReadMore gives subclasses the auto-read check to build on.
 */
package unnamed;

import io.netty.channel.ChannelConfig;
import io.netty.channel.RecvByteBufAllocator;

/**
 * A receive handle whose subclass decides whether the read loop goes on.
 */
public abstract class ReadHandleBase extends RecvByteBufAllocator.DelegatingHandle {
    public final ChannelConfig config;

    public ReadHandleBase(RecvByteBufAllocator.Handle handle, ChannelConfig config) {
        super(handle);
        this.config = config;
    }

    /**
     * Reading may go on only while the channel reads by itself.
     */
    public boolean canReadMore() {
        return config.isAutoRead();
    }

    public abstract boolean shouldContinueReading();

    /**
     * Replaces the delegate's decision entirely; a subclass that wants the delegate's checks must
     * include them in shouldContinueReading.
     */
    @Override
    public boolean continueReading() {
        return shouldContinueReading();
    }
}
