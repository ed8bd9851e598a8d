// Stand-in for the Serveo SSH server (Apache MINA sshd): logs in with an empty keyboard-interactive challenge,
// as Serveo does, accepts remote port forwarding (port 0 gets a free port) and runs exec commands.
package standin;

import java.io.IOException;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

public final class ServeoServer {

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
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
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
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.start();
        return server;
    }
}
