/*
 * Plain JUnit tests of networking helpers. They cover an SSLEngine wrapper that registers ALPN
 * providers and removes them on close, and the consumer-node accessors of a queue. They also cover
 * a read handle that keeps reading only on full reads, a native datagram slot for IPv4 and IPv6,
 * the RN client initializer, and header field ordering and size. Small utilities close the file: a
 * box slot, a string trimmer and a counter.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.eclipse.jetty.alpn.ALPN;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.ChannelConfig;
import io.netty.channel.RecvByteBufAllocator;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.ssl.JdkApplicationProtocolNegotiator;
import okhttp3.OkHttpClient;

public class LeftoversTest {

    /**
     * Serves both sides. The server selector picks h2 or fails the handshake, and the client
     * listener refuses any protocol outside protocols().
     */
    private static final class Negotiator implements JdkApplicationProtocolNegotiator {
        @Override
        public SslEngineWrapperFactory wrapperFactory() {
            return null;
        }

        @Override
        public ProtocolSelectorFactory protocolSelectorFactory() {
            return (engine, protocols) -> new ProtocolSelector() {
                @Override
                public void unsupported() {
                }

                @Override
                public String select(List<String> offered) throws Exception {
                    // h2 is chosen whenever it is offered, wherever it sits in the list.
                    // SSLHandshakeException is an SSLException, which is what the tests catch.
                    if (!offered.contains("h2")) {
                        throw new javax.net.ssl.SSLHandshakeException("no protocol in common");
                    }
                    return "h2";
                }
            };
        }

        @Override
        public ProtocolSelectionListenerFactory protocolListenerFactory() {
            return (engine, protocols) -> new ProtocolSelectionListener() {
                @Override
                public void unsupported() {
                }

                @Override
                public void selected(String protocol) throws Exception {
                    // Only h2 and http/1.1, the values from protocols(), pass.
                    if (!protocols().contains(protocol)) {
                        throw new javax.net.ssl.SSLHandshakeException("not offered: " + protocol);
                    }
                }
            };
        }

        @Override
        public List<String> protocols() {
            return List.of("h2", "http/1.1");
        }
    }

    @Test
    public void alpnEngineForwardsAndUnregistersOnClose() throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine("example.com", 443);
        // Building the wrapper with false registers a client provider for the wrapped engine with
        // ALPN.
        AlpnSslEngine alpn = new AlpnSslEngine(engine, new Negotiator(), false);
        assertTrue(ALPN.get(engine) instanceof ALPN.ClientProvider);
        // The wrapper forwards the mode to the wrapped engine.
        alpn.setUseClientMode(true);
        assertTrue(engine.getUseClientMode());
        alpn.beginHandshake();
        assertEquals(SSLEngineResult.HandshakeStatus.NEED_WRAP, engine.getHandshakeStatus());
        // The buffer is sized from the session's packet size. Wrapping empty app data produces the
        // opening handshake bytes.
        ByteBuffer hello = ByteBuffer.allocate(alpn.getSession().getPacketBufferSize());
        assertTrue(alpn.wrap(ByteBuffer.allocate(0), hello).bytesProduced() > 0);

        ALPN.ClientProvider client = (ALPN.ClientProvider) ALPN.get(engine);
        client.selected("h2");
        try {
            client.selected("spdy/3");
            fail("a protocol the client did not offer fails the handshake");
        } catch (SSLException expected) {
        }

        // closeOutbound removes the ALPN registration. wrap is then called up to four times, until
        // the wrapped engine reports outbound done.
        alpn.closeOutbound();
        assertNull(ALPN.get(engine));
        for (int i = 0; i < 4 && !engine.isOutboundDone(); i++) {
            hello.clear();
            alpn.wrap(ByteBuffer.allocate(0), hello);
        }
        assertTrue("the close reached the wrapped engine", engine.isOutboundDone());
        SSLEngine server = SSLContext.getDefault().createSSLEngine();
        // true registers a server provider instead.
        AlpnSslEngine serverAlpn = new AlpnSslEngine(server, new Negotiator(), true);
        ALPN.ServerProvider serverProvider = (ALPN.ServerProvider) ALPN.get(server);
        assertEquals("h2", serverProvider.select(List.of("http/1.1", "h2")));
        try {
            serverProvider.select(List.of("spdy/3"));
            fail("no protocol in common fails the handshake");
        } catch (SSLException expected) {
        }
        // closeInbound also removes the registration.
        serverAlpn.closeInbound();
        assertNull(ALPN.get(server));
        assertFalse("no ALPN extension on this JVM", AlpnSslEngine.isAlpnAvailable());
    }

    @Test
    public void consumerNodeReadsAgree() {
        // The queue methods are stubbed because only the consumer-node accessors are tested.
        ConsumerNodeQueue<String> queue = new ConsumerNodeQueue<String>() {
            @Override
            public boolean offer(String s) {
                return false;
            }

            @Override
            public String poll() {
                return null;
            }

            @Override
            public String peek() {
                return null;
            }

            @Override
            public Iterator<String> iterator() {
                return Set.<String>of().iterator();
            }

            @Override
            public int size() {
                return 0;
            }
        };
        QueueNode<String> node = new QueueNode<>("a");
        // After a store, both the plain read and the volatile read return the same node.
        queue.spConsumerNode(node);
        assertSame(node, queue.lpConsumerNode());
        assertSame(node, queue.lvConsumerNode());
    }

    @Test
    public void readHandleContinuesOnlyOnFullReads() {
        // An EmbeddedChannel's config has auto-read on unless changed.
        ChannelConfig config = new EmbeddedChannel().config();
        RecvByteBufAllocator.Handle inner = new AdaptiveRecvByteBufAllocator().newHandle();
        inner.reset(config);
        ContinueReadHandle handle = new ContinueReadHandle(inner, config);
        // Bytes read equal bytes attempted (1024 of 1024), so reading continues. A short read of
        // 100 stops it, and a full read stops it too once auto-read is off.
        handle.attemptedBytesRead(1024);
        handle.lastBytesRead(1024);
        assertTrue(handle.continueReading());
        handle.lastBytesRead(100);
        assertFalse(handle.continueReading());
        handle.lastBytesRead(1024);
        config.setAutoRead(false);
        assertFalse(handle.continueReading());
    }

    @Test
    public void datagramSlotsTakeDirectPacketsForBothAddressFamilies() throws Exception {
        DatagramBatch.Slot slot = new DatagramBatch.Slot();
        // A direct buffer has a native memory address. It holds 3 bytes.
        ByteBuf data = Unpooled.directBuffer(64).writeBytes(new byte[]{1, 2, 3});
        assertTrue(slot.write(data, new InetSocketAddress("127.0.0.1", 9000)));
        assertEquals(1, slot.writer.count());
        assertEquals(3, slot.writer.size());
        // The slot takes its memory address from the writer's first entry and records one packet
        // and the port.
        assertEquals(slot.writer.memoryAddress(0), slot.memoryAddress);
        assertEquals(1, slot.count);
        assertEquals(9000, slot.port);
        assertArrayEquals("IPv4 goes as IPv4-mapped IPv6",
                new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 127, 0, 0, 1}, slot.address);
        // Reusing the slot for the IPv6 loopback replaces its contents. The address is then the
        // plain 16 bytes of ::1.
        assertTrue(slot.write(data, new InetSocketAddress("::1", 9001)));
        assertEquals("a reused slot holds one packet", 1, slot.writer.count());
        assertArrayEquals(InetAddress.getByName("::1").getAddress(), slot.address);
        assertEquals(9001, slot.port);
        assertFalse("heap data can't be sent from native memory",
                slot.write(Unpooled.buffer().writeByte(1), new InetSocketAddress("127.0.0.1", 9000)));
        // Resets the slot before releasing the buffer.
        slot.reset();
        data.release();
    }

    @Test
    public void rnClientWithSslSettingsAloneGetsNoInterceptor() throws Exception {
        // Initialising with a null KeyStore gives the platform's default trust manager.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((java.security.KeyStore) null);
        RnNetworkInitializer.NetworkConfig config = new RnNetworkInitializer.NetworkConfig()
                .setSslSocketFactory(SSLContext.getDefault().getSocketFactory())
                .setTrustManager((X509TrustManager) trust.getTrustManagers()[0]);
        // A config with only an SSL socket factory and a trust manager leaves the client with no
        // network interceptors.
        assertTrue(RnNetworkInitializer.withConfiguredInterceptor(new OkHttpClient(), config).networkInterceptors().isEmpty());
    }

    @Test
    public void headerFieldsCompareAndSize() {
        // Equality uses both name and value. Ordering compares names, then values, and a shorter
        // prefix sorts first.
        HeaderField a = new HeaderField("accept", "text/html");
        assertEquals(a, new HeaderField("accept", "text/html"));
        assertFalse(a.equals(new HeaderField("accept", "text/plain")));
        assertTrue(a.compareTo(new HeaderField("accept", "text/plain")) < 0);
        assertTrue(new HeaderField("a", "x").compareTo(new HeaderField("ab", "x")) < 0);
        // The first bytes compare as signed values: 0x80 is −128, below 'a' at 97.
        assertTrue(new HeaderField(new byte[]{(byte) 0x80}, new byte[0]).compareTo(new HeaderField("a", "")) < 0);
        // Size is name length plus value length plus 32: 6 + 9 + 32 = 47, the same as sizeOf on
        // the raw fields.
        assertEquals(6 + 9 + 32, a.size());
        assertEquals(a.size(), HeaderField.sizeOf(a.name, a.value));
    }

    @Test
    public void boxTrimmerAndCounter() {
        // The slot has no valid box until computeBox runs. After it the box is 8 and matches band
        // 8 but not −1.
        BoxSlot slot = new BoxSlot(0, 10, 6, 65);
        assertFalse(slot.hasValidBox());
        slot.computeBox();
        assertEquals(8, slot.getBox());
        assertTrue(slot.matchesBand(8));
        assertTrue(slot.hasValidBox());
        assertFalse(slot.matchesBand(-1));
        assertEquals(10, slot.getLength());

        // Only leading and trailing runs of the char are removed. A string made only of that char
        // gives "". A string with nothing to trim comes back as the same instance.
        assertEquals("a-b", StringTrimmer.trimChar("--a-b--", '-'));
        assertEquals("", StringTrimmer.trimChar("---", '-'));
        String untouched = "abc";
        assertSame(untouched, StringTrimmer.trimChar(untouched, '-'));

        AtomicCounter counter = new AtomicCounter();
        // The counter starts at 0, so the first increment returns 1.
        assertEquals(1, counter.counter.incrementAndGet());
    }
}
