/*
 * Wraps an SSLEngine and registers it with the Jetty ALPN API, so that application protocol
 * negotiation runs through a Netty JdkApplicationProtocolNegotiator. The constructor picks a
 * server or a client provider. The server side hands the peer's offered list to a selector. The
 * client side advertises the negotiator's protocols and reports the chosen one to a listener. Both
 * close methods drop the engine's ALPN registration before delegating, and a static probe looks
 * for the JDK's ALPN extension class and caches a positive result.
 */
package unnamed;

import io.netty.handler.ssl.JdkApplicationProtocolNegotiator;
import io.netty.util.internal.ObjectUtil;

import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.eclipse.jetty.alpn.ALPN;

public final class AlpnSslEngine extends EngineWrapper {

    /**
     * Cached probe result that is only ever set to true, so a failed probe is tried again on every
     * isAlpnAvailable call.
     */
    public static boolean alpnAvailable;

    public static boolean isAlpnAvailable() {
        probeAlpnSupport();
        return alpnAvailable;
    }

    public static void probeAlpnSupport() {
        if (alpnAvailable) {
            return;
        }
        try {
            // Always use bootstrap class loader.
            Class.forName("sun.security.ssl.ALPNExtension", true, null);
            alpnAvailable = true;
        } catch (Exception ignored) {
        }
    }

    public AlpnSslEngine(SSLEngine engine, final JdkApplicationProtocolNegotiator applicationNegotiator,
                  boolean isServer) {
        // The null check on the negotiator can only come after super, which must be the first
        // statement in the constructor.
        super(engine);
        ObjectUtil.checkNotNull(applicationNegotiator, "applicationNegotiator");
        if (isServer) {
            // The LinkedHashSet keeps the negotiator's protocol order and drops duplicates before
            // the selector sees the list.
            final JdkApplicationProtocolNegotiator.ProtocolSelector protocolSelector =
                    ObjectUtil.checkNotNull(applicationNegotiator.protocolSelectorFactory()
                            .newSelector(this, new LinkedHashSet<>(applicationNegotiator.protocols())), "protocolSelector");
            ALPN.put(engine, new ALPN.ServerProvider() {

                @Override
                public String select(List<String> protocols) throws SSLException {
                    // A selector failure, such as no matching protocol, fails the handshake.
                    try {
                        return protocolSelector.select(protocols);
                    } catch (Throwable t) {
                        throw new SSLException(t);
                    }
                }

                @Override
                public void unsupported() {
                    protocolSelector.unsupported();
                }
            });
        } else {
            final JdkApplicationProtocolNegotiator.ProtocolSelectionListener protocolListener =
                    ObjectUtil.checkNotNull(applicationNegotiator.protocolListenerFactory()
                            .newListener(this, applicationNegotiator.protocols()), "protocolListener");
            ALPN.put(engine, new ALPN.ClientProvider() {

                @Override
                public List<String> protocols() {
                    return applicationNegotiator.protocols();
                }

                @Override
                public void selected(String protocol) throws SSLException {
                    // A failing listener, such as one refusing the protocol, fails the handshake.
                    try {
                        protocolListener.selected(protocol);
                    } catch (Throwable t) {
                        throw new SSLException(t);
                    }
                }

                @Override
                public void unsupported() {
                    protocolListener.unsupported();
                }
            });
        }
    }

    @Override
    public void closeInbound() throws SSLException {
        // Removing the registration before closing means a closed engine leaves no provider
        // registered for it.
        ALPN.remove(getWrappedEngine());
        super.closeInbound();
    }

    @Override
    public void closeOutbound() {
        ALPN.remove(getWrappedEngine());
        super.closeOutbound();
    }
}
