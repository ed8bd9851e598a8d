// Stand-in for the Serveo SSH server (Apache MINA sshd): logs in with an empty keyboard-interactive challenge,
// as Serveo does, accepts remote port forwarding (port 0 gets a free port) and runs exec commands. It answers a
// forwarding request after a network's delay, as Serveo does: JSch's requesting thread sleeps until the answer
// wakes it, and an answer that comes before it sleeps leaves its wake-up interrupt set on that thread. Like Serveo,
// it takes a request's bind address (a subdomain or custom domain) as the tunnel's name and listens on localhost.
// Its host key stays in hostkey.ser in the working folder, so clients that remember it know it after a restart.
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.forward.DefaultForwarder;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

public final class ServeoServer {
    private static final long NETWORK_DELAY_MILLIS = 50;

    private ServeoServer() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SshServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 2222);
        System.out.println("Serveo server listening on port " + server.getPort());
        Thread.currentThread().join();
    }

    public static SshServer start(int port) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Path.of("hostkey.ser")));
        server.setKeyboardInteractiveAuthenticator(new KeyboardInteractiveAuthenticator() {
            @Override
            public InteractiveChallenge generateChallenge(ServerSession session, String username, String lang, String subMethods) {
                return new InteractiveChallenge();
            }

            @Override
            public boolean authenticate(ServerSession session, String username, List<String> responses) {
                return true;
            }
        });
        server.setForwardingFilter(new AcceptAllForwardingFilter() {
            @Override
            public boolean canListen(SshdSocketAddress address, Session session) {
                try {
                    Thread.sleep(NETWORK_DELAY_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.canListen(address, session);
            }
        });
        server.setForwarderFactory(service -> new DefaultForwarder(service) {
            @Override
            public synchronized SshdSocketAddress localPortForwardingRequested(SshdSocketAddress local) throws IOException {
                return super.localPortForwardingRequested(new SshdSocketAddress("localhost", local.getPort()));
            }
        });
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.start();
        return server;
    }
}
