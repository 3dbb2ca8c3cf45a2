package stubs.sshd;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;

/**
 * Stand-in for an SSH server that the program tunnels its MongoDB connections through: Apache MINA
 * SSHD bound to 127.0.0.1, with password and public-key sign-in for one user, TCP forwarding, and
 * the key exchange, signature and MAC algorithms that Ganymed SSH-2 speaks. Tests start it
 * in-process; by hand: {@code StandInSshd PORT USER PASSWORD}.
 */
public class StandInSshd {

    /** The target ports of the forwardings asked for, in order. */
    public final List<Integer> forwardedPorts = new CopyOnWriteArrayList<>();

    private final SshServer sshd = SshServer.setUpDefaultServer();

    /** A user signing in with {@code password}, or with the private key of {@code key} where not null. */
    public StandInSshd(String user, String password, PublicKey key) throws Exception {
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(KeyPairProvider.wrap(KeyPairGenerator.getInstance("RSA").generateKeyPair()));
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, List.of(BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
        sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
        sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1));
        sshd.setPasswordAuthenticator((name, pwd, session) -> user.equals(name) && password.equals(pwd));
        sshd.setPublickeyAuthenticator((name, offered, session) -> user.equals(name) && key != null && KeyUtils.compareKeys(offered, key));
        sshd.setForwardingFilter(new AcceptAllForwardingFilter() {
            @Override
            public boolean canConnect(Type type, SshdSocketAddress target, Session session) {
                forwardedPorts.add(target.getPort());
                return true;
            }
        });
    }

    /** Binds {@code port} (0 for a free one) and returns the port bound. */
    public int start(int port) throws Exception {
        sshd.setPort(port);
        sshd.start();
        return sshd.getPort();
    }

    /** The sessions open now. */
    public int activeSessions() {
        return sshd.getActiveSessions().size();
    }

    public void stop() throws Exception {
        sshd.stop(true);
    }

    public static void main(String[] args) throws Exception {
        int port = new StandInSshd(args[1], args[2], null).start(Integer.parseInt(args[0]));
        System.out.println("stand-in sshd listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
