package standin;

import java.io.IOException;

/**
 * Starts every stand-in server on 127.0.0.1 and points the app's settings at them: live.host and
 * proxy.host (relay), prome.host (upgrade), upload.host (statistics), storage.host (object
 * storage), each on a free port; the Kuaishou socket's address reaches the app through the
 * relay's answers.
 */
public final class StandIns {
    public final RelayServer relay;
    public final KwaiSocketServer kwaiSocket;
    public final UpgradeServer upgrade;
    public final UploadServer upload;
    public final StorageServer storage;

    public StandIns() throws IOException {
        kwaiSocket = new KwaiSocketServer(0);
        relay = new RelayServer(0, kwaiSocket);
        upgrade = new UpgradeServer(0);
        upload = new UploadServer(0);
        storage = new StorageServer(0);
        System.setProperty("live.host", relay.url());
        System.setProperty("proxy.host", relay.url());
        System.setProperty("prome.host", upgrade.url());
        System.setProperty("upload.host", upload.url());
        System.setProperty("storage.host", storage.url());
    }

    public void stop() throws IOException {
        relay.stop();
        kwaiSocket.stop();
        upgrade.stop();
        upload.stop();
        storage.stop();
    }
}
