package t3.utils.connman.mongodb;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Resources;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoServerException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.ReadPreference;
import com.mongodb.ReplicaSetStatus;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ServerConnectionState;
import com.mongodb.connection.ServerDescription;
import com.mongodb.connection.ServerType;
import com.mongodb.event.ClusterDescriptionChangedEvent;
import com.mongodb.event.ClusterListenerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.math3.util.Pair;
import org.bson.UuidRepresentation;
import org.ietf.jgss.GSSException;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.Daemon3TThread;
import t3.utils.Edition;
import t3.utils.QueryResult;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.DBServerConnector;
import t3.utils.connman.IProgressTracker;
import t3.utils.connman.QueuedProgressTracker;
import t3.utils.connman.ServerDescription.DBReplicaMemberDescription;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.connman.ServerDescription.DBShardedServerDescription;
import t3.utils.connman.gssapi.KerberosAuthCallbackHandler;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.QueryResultMongo;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.ssh.Session;
import t3.utils.ssl.CertificateUsagePreference;
import t3.utils.ssl.SSLSocketFactoryBuilder;
import t3.utils.userrolemanagement.UserManagementControllerMongoDB_2_6;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * A MongoDB-friendly version of DBServerConnector.
 */
public class MongoDBConnector implements DBServerConnector {

    /**
     * 3T's own format for the URI.
     */
    private static final Integer VERSION_URI = 2;
    /**
     * Option keys are compared in lowercase on both sides (parse3TOptions and extractFromMap), so
     * the camel case in these constants only matters for the text that toUri writes.
     */
    private static final String URI_3T_URI_VERSION = "3t.uriVersion";
    private static final String URI_3T_USE_SSH = "3t.ssh";
    private static final String URI_3T_SSH_ADDRESS = "3t.sshAddress";
    private static final String URI_3T_SSH_PORT = "3t.sshPort";
    private static final String URI_3T_SSH_AUTHMODE = "3t.sshAuthMode";
    private static final String URI_3T_SSH_PKPATH = "3t.sshPKPath";
    private static final String URI_3T_SSH_PASSPHRASE = "3t.sshPKPassphrase";
    private static final String URI_3T_SSH_USE_PASSPHRASE = "3t.sshUsePKPassphrase";
    private static final String URI_3T_SSH_PASSWORD = "3t.sshPassword";
    private static final String URI_3T_SSH_USER = "3t.sshUser";
    private static final String URI_3T_VISIBLE_DBS = "3t.databases";
    private static final String URI_3T_KERBEROS_REALM = "3t.realm";
    private static final String URI_3T_KERBEROS_KDC = "3t.kdc";
    private static final String URI_3T_NAME = "3t.connection.name";
    private static final String URI_3T_COLOR = "3t.defaultColor";
    private static final String URI_3T_CLIENT_CERT = "3t.clientCertPath";
    private static final String URI_3T_CLIENT_CERT_PASSWORD = "3t.clientCertPassword";
    private static final String URI_3T_USE_CLIENT_CERT_PASSWORD = "3t.useClientCertPassword";
    private static final String URI_3T_ROOT_CA = "3t.rootCAPath";
    private static final String URI_3T_CERTIFICATE_PREFERENCE = "3t.certificatePreference";
    private static final String URI_3T_CONNECTION_MODE = "3t.connectionMode";
    // deprecated URI extension values
    // deprecated X509 options
    @Deprecated private static final String URI_3T_X509_ROOT_CA = "3t.x509RootCAPath";
    /**
     * These older keys serve URIs in the previous format. The x509 ones are fallbacks tried after
     * the newer key. The replica ones are read and discarded. 3t.sharded is read, mapping true to
     * MULTI when no connection mode is given, and toUri still writes it for MULTI mode.
     */
    @Deprecated private static final String URI_3T_SSL_SELF = "3t.sslSelfSignedCerts";
    @Deprecated private static final String URI_3T_REPLICA_CONNECTION_PREFERENCE = "3t.rsConnectTo";
    @Deprecated private static final String URI_3T_REPLICA_PREFERRED_MEMBER = "3t.rsPreferredMember";
    @Deprecated private static final String URI_3T_CONNECT_TO_SHARDED = "3t.sharded";
    @Deprecated private static final String URI_3T_X509_CLIENT_CERT = "3t.x509ClientCertPath";
    @Deprecated private static final String URI_3T_X509_CLIENT_CERT_PASSWORD = "3t.x509ClientCertPassword";
    @Deprecated private static final String URI_3T_X509_USE_CLIENT_CERT_PASSWORD = "3t.x509UseClientCertPassword";

    /**
     * Maps the settings' preference to the driver's. Any value not listed, such as DEFAULT, gives
     * primary, so a connection always has a concrete preference.
     */
    private ReadPreference toMongoReadPreference(ConnectionInfo.READ_PREFERENCE preference) {
        switch (preference) {
            case PRIMARY: return ReadPreference.primary();
            case PRIMARY_PREFERRED: return ReadPreference.primaryPreferred();
            case SECONDARY: return ReadPreference.secondary();
            case SECONDARY_PREFERRED: return ReadPreference.secondaryPreferred();
            case NEAREST: return ReadPreference.nearest();
            default: return ReadPreference.primary();
        }
    }

    /**
     * Reverse mapping used by fromUri. Null means the URI named no preference and yields DEFAULT.
     * Preferences equal to one of the five plain driver modes map directly, and anything not equal
     * to them falls back to a lookup by the driver's mode name.
     */
    private ConnectionInfo.READ_PREFERENCE to3TReadPreference(ReadPreference preference) {
        if (null == preference) return ConnectionInfo.READ_PREFERENCE.DEFAULT;
        if (preference.equals(ReadPreference.primary())) return ConnectionInfo.READ_PREFERENCE.PRIMARY;
        if (preference.equals(ReadPreference.primaryPreferred())) return ConnectionInfo.READ_PREFERENCE.PRIMARY_PREFERRED;
        if (preference.equals(ReadPreference.secondary())) return ConnectionInfo.READ_PREFERENCE.SECONDARY;
        if (preference.equals(ReadPreference.secondaryPreferred())) return ConnectionInfo.READ_PREFERENCE.SECONDARY_PREFERRED;
        if (preference.equals(ReadPreference.nearest())) return ConnectionInfo.READ_PREFERENCE.NEAREST;
        return ConnectionInfo.READ_PREFERENCE.fromString(preference.getName());
    }

    /**
     * Builds a PEM text block: the encoded certificate bytes are Base64 encoded and placed between
     * BEGIN and END CERTIFICATE lines, with a CRLF after every 64 characters. For example, a
     * 1000-byte certificate gives 1336 Base64 characters, which is 20 full lines of 64 plus a
     * final line of 56.
     */
    private byte[] getCertificateBytes(Certificate certificate) throws CertificateEncodingException, IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
        byte[] buf = certificate.getEncoded();
        // write standard header / not sure what is actually needed on the export
        outputStream.write("-----BEGIN CERTIFICATE-----\r\n"
                .getBytes("US-ASCII"));

        byte[] encCert = Base64.getEncoder().encode(buf);
        // start at 0
        int charCount = 0;
        for (byte b : encCert) {
            outputStream.write(b);
            // if there are 64 chars written, add a line break
            charCount++;
            if (charCount == 64) {
                charCount = 0;
                outputStream.write("\r\n".getBytes("US-ASCII"));
            }
        }

        // add a new line if we finished on a carriage
        if (charCount != 0) {
            // Only a partial last line needs its closing break. When the length is an exact
            // multiple of 64 the loop already wrote one, and writing another would leave a blank
            // line before the footer.
            outputStream.write("\r\n".getBytes("US-ASCII"));
        }
        // end standard footer?
        outputStream.write("-----END CERTIFICATE-----\r\n"
                .getBytes("US-ASCII"));

        // return the bytes
        return outputStream.toByteArray();
    }

    /**
     * Connect to a remote or local MongoDB instance using the provided connection settings.
     *
     * @param connectionInfo The connection settings including optional SSL/SSH tunneling/Auth info.
     * @param progressTracker Progress messages to be displayed to the user.
     * @param targetServer An optional specific server for replica sets, optional
     *
     * @return An established connection to the configured server.
     *
     * @throws t3.utils.connman.ConnectionManagerException
     */
    private Connection directConnect(ConnectionInfo connectionInfo,
            IProgressTracker progressTracker, DBServerDescription targetServer) throws ConnectionManagerException {
        Logger.warn("Connecting now {0}", new Date());
        // Callers may pass null. A QueuedProgressTracker is then created, so every later next,
        // succeed or fail call has a target.
        if (null == progressTracker) progressTracker = new QueuedProgressTracker();

        // Cleared only just before the successful return. While it stays true, the finally block
        // closes any client already built, so a client is not left open when a later step throws.
        boolean finallyCloseConnection = true;
        MongoClient client = null;
        SocketFactory socketFactory = null;
        // The outer try marks the running progress step as failed for anything that escapes,
        // including errors, and rethrows it unchanged. The inner try turns exceptions into
        // ConnectionManagerExceptions with a readable message from parseException.
        try {
            try {
                // check if SSH Tunneling is enabled
                if (connectionInfo.isUseSSH()) {
                    progressTracker.next("Configuring SSH tunnel via " + connectionInfo.getSshAddress() + ":" + connectionInfo.getSshPort());
                    // Called once here, before any socket is needed, so an exception getting the
                    // session is thrown during this progress step rather than inside the driver.
                    // The supplier below asks the same cache each time the tunnel factory needs
                    // the session.
                    Session.Cache.get(connectionInfo);
                    // tunnel through the cached SSH session
                    socketFactory = new SSHTunnelSocketFactory(() -> {
                        return Session.Cache.get(connectionInfo);
                    });
                }

                // is SSL or x509 enabled?
                SSLSocketFactory sslSocketFactory = getSSLSocketFactoryFor(connectionInfo, progressTracker);
                // With both SSH and SSL on, SSL is layered inside the tunnel through useFactory.
                // With only SSL, its factory is used directly. With neither, socketFactory stays
                // null and the driver keeps its default sockets.
                if (sslSocketFactory != null) {
                    if (socketFactory instanceof SSHTunnelSocketFactory) {
                        // use the ssl factory in the ssh tunnel
                        SSHTunnelSocketFactory tunnel = (SSHTunnelSocketFactory) socketFactory;
                        tunnel.useFactory(sslSocketFactory);
                    } else {
                        // use the ssl socket factory
                        socketFactory = sslSocketFactory;
                    }
                }

                MongoClientOptions.Builder optionsBuilder = new MongoClientOptions.Builder();
                if (socketFactory != null) {
                    optionsBuilder = optionsBuilder.socketFactory(socketFactory);
                }

                // read preference
                optionsBuilder.readPreference(toMongoReadPreference(connectionInfo.getReadPreference()));

                // adv setting
                optionsBuilder.maxConnectionIdleTime(connectionInfo.getAdvancedMaxConnectionIdleTime());
                // getClusterInfo finds the cluster description by looking this listener up in the
                // client's options. Every client built here must therefore carry it, or
                // updateServerStatus cannot list replica members.
                optionsBuilder.addClusterListener(new ClusterDescriptionListener());
                // binaries of subtype 3 and 4 are read as Binary, so each keeps its subtype and bytes
                optionsBuilder.uuidRepresentation(UuidRepresentation.UNSPECIFIED);

                MongoClientOptions clientOptions = optionsBuilder.build();
                // Must run before createCredentials. For Kerberos, that method requires the
                // callback handler property that kerberosSetup registers. kerberosSetup also hands
                // the user name and password to the handler.
                kerberosSetup(connectionInfo, progressTracker);

                // create the credentials object for the configured authentication mode
                MongoCredential credential = createCredentials(connectionInfo);

                List<MongoCredential> mongoCredentials = new ArrayList<>();
                if (null != credential) {
                    mongoCredentials.add(credential);
                }
                // check if the user specifies to connect only
                // to the first server -- this is marked as
                // the "Direct" connection mode in the UI
                if (ConnectionInfo.CONNECTION_MODE.DIRECT.equals(connectionInfo.getConnectionMode())
                        && targetServer == null) {
                    // Direct mode with no explicit target connects to the first configured server
                    // only. An empty list makes get(0) throw, and the catch below turns that into
                    // a connection error.
                    targetServer = connectionInfo.getServerDescriptionList().get(0);
                }

                if (targetServer != null) {
                    progressTracker.next("Connecting to " + targetServer);
                    // A single ServerAddress makes the legacy client talk to that one server. The
                    // list constructor treats the addresses as seeds and lets the driver discover
                    // the rest of the topology.
                    ServerAddress host = new ServerAddress(targetServer.getHost(), targetServer.getPort());
                    client = new MongoClient(host, mongoCredentials, clientOptions);
                } else {
                    List<ServerAddress> serverAddresses = connectionInfo.getServerDescriptionList().stream()
                            .map((server) -> {
                                return new ServerAddress(server.getHost(), server.getPort());
                            }).collect(Collectors.toList());
                    progressTracker.next("Connecting to server");
                    client = new MongoClient(serverAddresses, mongoCredentials, clientOptions);
                }

                // the following operation will throw an exception if the
                // authentication settings are incorrect
                verifyAuthenticationSuccess(connectionInfo, client);

                // keep track of the user
                User currentUser = null;
                // usersInfo with showPrivileges asks the authentication database for this user's
                // roles, and readUsers fills a UserList from the reply. Any failure here is only
                // logged and leaves currentUser null, and the connection still goes ahead.
                if (connectionInfo.isUseAuthentication()) {
                    progressTracker.next("Authenticating as " + connectionInfo.getUserName());
                    try {
                        // get the current authenticated user details
                        BasicDBObject cmd = new BasicDBObject();
                        cmd.put("usersInfo", connectionInfo.getUserName());
                        cmd.put("showPrivileges", true);
                        DB userDB = client.getDB(connectionInfo.getAuthenticationDB());
                        CommandResult result = userDB.command(cmd, ReadPreference.primary());
                        if (result.ok()) {
                            UserList userList = new UserList();
                            UserManagementControllerMongoDB_2_6.readUsers(result,
                                    connectionInfo.getAuthenticationDB(),
                                    userList);
                            currentUser = userList.getUser(connectionInfo.getUserName());
                        }
                    } catch (Exception mex) {
                        Logger.debug(mex);
                    }
                }

                // The Connection now owns the client. The steps below fill it in order: topology,
                // current user, database names, then server version. setCurrentUser must come
                // before refreshDatabaseNames, because that method adds the databases of the
                // user's roles.
                Connection connection = new Connection(connectionInfo, client, this);
                progressTracker.next("Reading server status from connection");
                // populate the server information
                updateServerStatus(connection);
                connection.setCurrentUser(currentUser);
                progressTracker.next("Detecting accessible databases");
                // False comes only from a missing or non-driver client. A failing database listing
                // is logged and yields an empty list, while other errors throw and abort the whole
                // connect.
                boolean isRefreshed = refreshDatabaseNames(connection, false);
                if (isRefreshed) {
                    progressTracker.succeedLast();
                } else {
                    progressTracker.failLast();
                }
                progressTracker.start("Detecting MongoDB server version");
                // A null version does not fail the connection. Only the progress step is marked
                // failed, and the Connection is left without a version.
                String serverVersion = getServerVersion(connectionInfo, client);
                if (null != serverVersion) {
                    connection.setServerVersion(serverVersion);
                    progressTracker.succeedLast();
                } else {
                    progressTracker.failLast();
                }
                progressTracker.done("Connected");
                // we have been able to fully establish the connection
                // without close it, we are free to return it to the caller
                finallyCloseConnection = false;
                return connection;
            } catch (Exception ex) {
                throw new ConnectionManagerException(parseException(ex, connectionInfo))
                        .withCause(ex);
            } finally {
                // Runs on success and on failure alike; the flag keeps a returned client open.
                // Clearing the handler here limits the user name and password stored by
                // kerberosSetup to the span of one connect attempt.
                if (true == finallyCloseConnection && null != client) {
                    client.close();
                }
                // this UNSETS the sensitive information stuffed in for kerberos auth.
                KerberosAuthCallbackHandler.clearSensitiveInformation();
                Logger.debug("On a thread {0}, removing sensitive information from the callback handler.",
                        Thread.currentThread().getName());
            }
        } catch (Throwable t) {
            // failLast receives the throwable, so the tracker can attach it to the step that was
            // running. The same throwable is then rethrown unchanged.
            progressTracker.failLast(t);
            throw t;
        }
    }

    /**
     * Matches known fragments of driver and server messages to pick friendlier text, checking in
     * this order: unauthorized, failed authentication (including a MongoSecurityException cause),
     * untrusted certificate, unknown user, then a GSSException cause. Otherwise the raw message is
     * returned. A null message matches no text check but can still match the cause checks, and it
     * returns null otherwise.
     */
    private String parseException(Exception exception, ConnectionInfo connectionInfo) {
        String exMessage = Strings.nullToEmpty(exception.getMessage());
        if (exMessage.contains("\"errmsg\" : \"unauthorized")) {
            return String.format("Unauthorized access: %s", exception.getMessage());
        }
        if (exMessage.contains("\"errmsg\" : \"auth fail")
                || exMessage.contains("\"errmsg\" : \"Authentication failed")
                || exception.getCause() instanceof MongoSecurityException) { // how driver 3.x reports a refused sign-in
            // X509 uses no password, so this text names the configured user instead of blaming a
            // user name/password pair.
            if (connectionInfo.getAuthenticationMode().equals(ConnectionInfo.AUTHENTICATION_MODES.X509)) {
                return String.format("Authentication failed: \"%s\"%n(%s)", connectionInfo.getUserName(), exception.getMessage());
            } else {
                return String.format("Authentication failed for user name/password: %s", exception.getMessage());
            }
        }
        if (exMessage.contains("No trusted certificate found")) {
            return "SSL Error: Server's identity could not be verified. Its certificate was not signed by a trusted Root CA.";
        }
        if (exMessage.contains("\"errmsg\" : \"Could not find user ")) {
            return String.format("Unknown user. %s", exception.getMessage());
        }
        // check if gss api handling
        if (exception.getCause() != null
                && exception.getCause() instanceof GSSException) {
            GSSException gssException = (GSSException) exception.getCause();
            // NO_CRED means no Kerberos credentials could be obtained, and it is reported as an
            // authentication failure. Other GSS errors return the GSS message alone.
            if (gssException.getMajor() == GSSException.NO_CRED) {
                return "Authentication failed: " + exception.getCause().getMessage();
            }
            return gssException.getMessage();
        }
        return exception.getMessage();
    }

    /**
     * Returns null when SSL is off, so directConnect keeps plain or tunnelled sockets. A client
     * certificate path adds that key under the TLS protocol. The trust source follows the
     * certificate preference: FROM_FILE uses the root CA path, FROM_OS uses the system store and
     * stores any reported certificate in the settings as PEM bytes, and any other preference
     * accepts self-signed certificates.
     */
    private SSLSocketFactory getSSLSocketFactoryFor(ConnectionInfo connectionInfo, IProgressTracker progressTracker) throws ConnectionManagerException {
        if (!connectionInfo.isUseSSL()) {
            return null;
        }
        try {
            progressTracker.next("Configuring SSL connection");
            SSLSocketFactoryBuilder builder = SSLSocketFactoryBuilder.init();
            if (!Strings.isNullOrEmpty(connectionInfo.getClientCertPath())) {
                builder = builder.withSSLProtocol("TLS")
                        .withKey(connectionInfo.getClientCertPath(), connectionInfo.getClientCertPassword());
            }
            // Encoding errors are only logged, so a failing export never aborts the SSL setup; the
            // settings simply keep their previous bytes.
            final Consumer<Certificate> toConnectionInfoReporter = (certificate) -> {
                try {
                    connectionInfo.setExtractedCertificateBytes(getCertificateBytes(certificate));
                } catch (IOException ex) {
                    Logger.error(ex, "Failed to create certificate byte stream");
                } catch (CertificateEncodingException ex) {
                    Logger.error(ex, "Failed to export certificate");
                }
            };
            CertificateUsagePreference preference = connectionInfo.getCertificateUsagePreference();
            switch (preference) {
                case FROM_FILE:
                    builder = builder.useCertificateFiles(connectionInfo.getRootCACertPath());
                    break;
                case FROM_OS:
                    builder = builder.useOSCertificates();
                    builder = builder.withCertificateReporter(toConnectionInfoReporter);
                    break;
                default:
                    builder = builder.acceptSelfSignedCertificates();
                    break;
            }
            return builder.build();
        } catch (SSLSocketFactoryBuilder.IncorrectPasswordException e) {
            throw new ConnectionManagerException(String.format("Failed to decrypt the Client Certificate. Did you provide the correct password? (%s)", e.getMessage()))
                    .withCause(e);
        } catch (SSLSocketFactoryBuilder.BuildError e) {
            throw new ConnectionManagerException(String.format("%s (%s)", e.getMessage(), e.getCause() == null ? "" : e.getCause().toString()))
                    .withCause(e);
        } finally {
            // In directConnect this runs before kerberosSetup, so it wipes only values left over
            // from an earlier attempt, not those of the current connect.
            KerberosAuthCallbackHandler.clearSensitiveInformation();
            Logger.debug("On a thread {0}, removing sensitive information from the callback handler.",
                    Thread.currentThread().getName());
        }
    }

    /**
     * Sends isMaster only as a round trip that forces the driver to connect and authenticate.
     * External mechanisms run it against the configured authentication database, and other modes
     * use a database named test. Any exception is wrapped, so directConnect's catch can map it
     * with parseException.
     */
    private void verifyAuthenticationSuccess(ConnectionInfo connectionInfo, MongoClient client) throws ConnectionManagerException {
        try {
            final BasicDBObject cmd = new BasicDBObject();
            cmd.put("isMaster", 1);
            DB userDB;
            switch (connectionInfo.getAuthenticationMode()) {
                case KERBEROS:
                case LDAP:
                case X509:
                    userDB = client.getDB(connectionInfo.getAuthenticationDB());
                    break;
                default:
                    userDB = client.getDB("test");
                    break;
            }
            // only whether the command succeeds matters here, not its result
            userDB.command(cmd);
        } catch (Exception ex) {
            throw new ConnectionManagerException(ex);
        }
    }

    /**
     * Reads the version field from buildinfo, run on the authentication database when
     * authentication is on and on test otherwise. It returns null when the reply has no version or
     * the command throws, and directConnect shows that as a failed progress step without aborting.
     */
    private String getServerVersion(ConnectionInfo connectionInfo, MongoClient client) {
        try {
            final DB dbAdmin;
            if (connectionInfo.isUseAuthentication()) {
                dbAdmin = client.getDB(connectionInfo.getAuthenticationDB());
            } else {
                dbAdmin = client.getDB("test");
            }
            final CommandResult buildInfo = dbAdmin.command("buildinfo");
            // is the info in the right format?
            if (buildInfo != null && buildInfo.containsField("version")) {
                final String serverVersion = (String) buildInfo.get("version");
                Logger.debug("Connected to MongoDB server " + serverVersion);
                return serverVersion;
            }
            return null;
        } catch (Exception ex) {
            Logger.error(ex, "Failed to discover the version of the DB (buildinfo didn't work).");
            return null;
        }
    }

    /**
     * Builds at most one driver credential from the authentication mode. Any mode not listed
     * returns null, and directConnect then passes an empty credential list, so the client connects
     * without authenticating.
     */
    private MongoCredential createCredentials(ConnectionInfo connectionInfo) throws ConnectionManagerException {
        MongoCredential credential = null;
        switch (connectionInfo.getAuthenticationMode()) {
            case KERBEROS:
                // sanity check the callback handler to know immediately what can be at stake.
                if (!KerberosAuthCallbackHandler.class.getCanonicalName().equals(Security.getProperty("auth.login.defaultCallbackHandler"))) {
                    Logger.error("auth.login.defaultCallbackHandler is configured to {0} but it should not.", Strings.nullToEmpty(Security.getProperty("auth.login.defaultCallbackHandler")));
                    throw new ConnectionManagerException("Authentication failed. Please notify support@vendor.example and provide the code K8.");
                }
                // fall back to the default service name when none is configured
                String serviceName = connectionInfo.getKerberosServiceName();
                if (Strings.isNullOrEmpty(serviceName)) {
                    serviceName = ConnectionInfo.getKerberosServiceNameDefault();
                }
                // REALM and KDC are passed exactly as stored, even when empty. SERVICE_NAME falls
                // back to the default above. Turning off CANONICALIZE_HOST_NAME makes the driver
                // use the host name as written when it forms the service principal.
                credential = MongoCredential.createGSSAPICredential(connectionInfo.getUserName())
                        .withMechanismProperty("SERVICE_NAME", serviceName)
                        .withMechanismProperty("REALM", connectionInfo.getKerberosRealm())
                        .withMechanismProperty("KDC", connectionInfo.getKerberosKDC())
                        .withMechanismProperty("CANONICALIZE_HOST_NAME", false);
                break;
            case LDAP:
                // Remarks: do not forget the "$external" as authsource
                credential = MongoCredential.createPlainCredential(connectionInfo.getUserName(),
                        "$external",
                        connectionInfo.getUserPassword());
                break;
            case X509:
                credential = MongoCredential.createMongoX509Credential(connectionInfo.getUserName());
                break;
            case NORMAL:
                // createCredential leaves the mechanism for the driver to negotiate, and the
                // normal user database is the authentication source.
                credential = MongoCredential.createCredential(connectionInfo.getUserName(),
                        connectionInfo.getNormalAuthUserDB(),
                        connectionInfo.getUserPassword());
                break;
            default:
                break;
        }
        return credential;
    }

    /**
     * Prepares JVM-wide state for GSSAPI. It registers the callback handler, stores the user name
     * and password in it, sets the krb5 KDC and realm system properties when given, toggles
     * Kerberos debug, allows credentials outside the Subject, and writes a login configuration
     * file if none is set. Because these are system properties, a later connection without its own
     * KDC or realm keeps the previous values. Returns whether Kerberos mode applied, a result
     * directConnect ignores.
     */
    private boolean kerberosSetup(ConnectionInfo connectionInfo, IProgressTracker progressTracker) {
        if (!connectionInfo.getAuthenticationMode().equals(ConnectionInfo.AUTHENTICATION_MODES.KERBEROS)) {
            // if there is no kerberos, we don't need to set any of that
            return false;
        }
        progressTracker.next("Setting up Kerberos");
        // this makes MongoDB's GSSAPI connector only use the connection information for username, password
        // otherwise it goes under a sun callback mechanism asking you to LOGIN in your native GUI popup form (!).
        if (!KerberosAuthCallbackHandler.class.getCanonicalName().equals(Security.getProperty("auth.login.defaultCallbackHandler"))) {
            // only if the default has not been assigned, otherwise it will override our uses
            Logger.debug("On thread {0} and registered {1} as the defaultCallbackHandler.", Thread.currentThread().getName(), KerberosAuthCallbackHandler.class.getCanonicalName());
            Security.setProperty("auth.login.defaultCallbackHandler", KerberosAuthCallbackHandler.class.getCanonicalName());
        }
        Logger.debug("On a thread {0} and configuring the defaultCallbackHandler", Thread.currentThread().getName(), KerberosAuthCallbackHandler.class
                .getCanonicalName());
        // Stored in the handler for the driver's login to read; directConnect clears them in its
        // finally block once the attempt ends.
        KerberosAuthCallbackHandler.setUsername(connectionInfo.getUserName());
        KerberosAuthCallbackHandler.setPasswordChars(connectionInfo.getUserPassword());
        // KDC
        if (!Strings.isNullOrEmpty(connectionInfo.getKerberosKDC())) {
            System.setProperty("java.security.krb5.kdc", connectionInfo.getKerberosKDC().trim());
        }
        // REALM
        if (!Strings.isNullOrEmpty(connectionInfo.getKerberosRealm())) {
            System.setProperty("java.security.krb5.realm", connectionInfo.getKerberosRealm().trim());
        }
        // debug
        if (Boolean.getBoolean("DEBUG.ENT")) {
            System.setProperty("sun.security.krb5.debug", "true");
        } else {
            System.setProperty("sun.security.krb5.debug", "false");
        }
        // tell the system to use the credentials given to it
        System.setProperty("javax.security.auth.useSubjectCredsOnly",
                "false");

        // if no login config file is passed in, we create a temporary file
        // containing the default krb5configfile
        if (Strings.isNullOrEmpty(System.getProperty("java.security.auth.login.config"))) {
            try {
                // The property is set only when empty, so a user-provided file wins and later
                // connects reuse the first temporary file. The bundled Krb5LoginModule.conf
                // resource is copied out because the property needs a file path. Failures are
                // logged and the connect continues without a file.
                Path loginConfigFile = Files.createTempFile(null, null);
                try (PrintStream tempKrb5ConfigFile = new PrintStream(new FileOutputStream(loginConfigFile.toFile()))) {
                    URL resourceUrl = Resources.getResource("t3/utils/connman/gssapi/Krb5LoginModule.conf");
                    String configuration = Resources.toString(resourceUrl, Charsets.UTF_8);
                    tempKrb5ConfigFile.print(configuration);
                    System.setProperty("java.security.auth.login.config", loginConfigFile.toAbsolutePath().toString());
                    Logger.debug("Configured java.security.auth.login.config to {0}", System.getProperty("java.security.auth.login.config"));
                }
            } catch (Exception ex) {
                Logger.error(ex, "Failed to configure the java.security.auth.login.config");
            }
        }
        return true;
    }

    /**
     * Connect to a remote or local MongoDB instance using the provided connection settings.
     *
     * @param info The connection settings including optional SSL/SSH tunneling/Auth info.
     * @param progressTracker Progress messages to be displayed to the user.
     * @param targetServer An optional specific server for replica sets, optional
     *
     * @return An established connection to the configured server.
     */
    @Override
    public Connection connect(ConnectionInfo info, IProgressTracker progressTracker, DBServerDescription targetServer) throws ConnectionManagerException {
        Connection connection = null;
        try {
            // ConnectionManagerExceptions pass through as they are. Anything else gets a prefix
            // naming the target server in brackets or, without a target, the text of the
            // configured server list.
            connection = directConnect(info, progressTracker, targetServer);
        } catch (ConnectionManagerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConnectionManagerException(String.format("%sAn error occurred while trying to connect: %s",
                    targetServer != null ? "[" + targetServer.toString() + "] " : info.getServerDescriptionList(),
                    ex.getMessage()))
                    .withCause(ex);
        }
        // Keeps the non-null return promise even if directConnect ever returned null, wrapping a
        // NullPointerException as the cause.
        if (null == connection) {
            throw new ConnectionManagerException("An unknown error has occurred while trying to connect")
                    .withCause(new NullPointerException("directConnect returned null"));
        }
        return connection;
    }

    /**
     * Close the provided connection if it is valid.
     *
     * @param connection An Object to be cast to a valid Connection for closure.
     */
    @Override
    public void close(Object connection) {
        // Anything that is not a Connection is ignored. The driver client is closed before the
        // wrapper, and exceptions from either are logged rather than passed to the caller.
        if (connection == null || !(connection instanceof Connection)) {
            return;
        }
        try {
            Connection c = (Connection) connection;
            MongoClient client = (MongoClient) c.getClient();
            client.close();
            c.close(); // Close 3T Connection.
        } catch (Exception e) {
            Logger.warn(e, "Unexpected exception whilst attempting to close connection.");
        }
    }

    /**
     * Refresh the Database names for the provided connection.
     *
     * @param connection An open Connection.
     * @param prefetchCollections Whether or not to also decide to automatically prefetch the collections for each
     *                            of the named databases.  For slow connections, this may be undesired as it can
     *                            create an explosion of events since Collection names are potentially in the thousands.
     * @return True for success and false for failure.
     */
    @Override
    public boolean refreshDatabaseNames(Connection connection, boolean prefetchCollections) throws ConnectionManagerException {
        // Returns false without touching the connection when there is no usable driver client;
        // that is the only false case.
        if (connection == null) {
            return false;
        }
        if (connection.getClient() == null || !(connection.getClient() instanceof MongoClient)) {
            return false;
        }

        MongoClient client = (MongoClient) connection.getClient();
        // Each source below adds only non-empty names not yet present, in this order: the server's
        // listing, the authentication database, the databases of the current user's roles, the
        // configured visible databases, then $external.
        try {
            // first, try to list the databases from the server
            List<String> databaseNames;
            try {
                databaseNames = client.getDatabaseNames();
            } catch (MongoException ex) {
                // A listing error falls back to an empty list, so the names gathered from the
                // settings and roles can still be shown.
                databaseNames = new ArrayList<>();
                Logger.error(ex);
            }

            // ensure the authentication database is added if necessary
            if (connection.getConnectionInfo().isUseAuthentication()) {
                final String db = connection.getConnectionInfo().getAuthenticationDB();
                if (!Strings.isNullOrEmpty(db) && !databaseNames.contains(db)) {
                    databaseNames.add(db);
                }
            }

            // add the databases of the current user's roles
            final User currentUser = connection.getCurrentUser();
            // currentUser is set by directConnect before this call. It is null when authentication
            // is off or the usersInfo lookup failed, and then no role databases are added.
            if (null != currentUser) {
                for (Role role : currentUser.getInheritedRoles()) {
                    final String db = role.getDatabase();
                    if (!Strings.isNullOrEmpty(db) && !databaseNames.contains(db)) {
                        databaseNames.add(db);
                    }
                }
            }

            // add the configured visible databases
            for (String db : connection.getConnectionInfo().getVisibleDatabases()) {
                if (!Strings.isNullOrEmpty(db) && !databaseNames.contains(db)) {
                    databaseNames.add(db);
                }
            }

            // in the DM tool, add the $external database for user mgmt reading high-level users
            if (App.T3Tools.DM.equals(App.getCurrentTool())) {
                if (Edition.isEnterprise()) {
                    if (!databaseNames.contains("$external")) {
                        databaseNames.add("$external");
                    }
                } else {
                    switch (connection.getConnectionInfo().getAuthenticationMode()) {
                        case KERBEROS:
                        case LDAP:
                        case X509:
                            if (!databaseNames.contains("$external")) {
                                databaseNames.add("$external");
                            }
                            break;
                    }
                }
            }

            connection.setDatabaseNames(databaseNames);

            // Prefetching runs on a separate daemon thread and does not delay the return. It walks
            // the names just stored and asks the connection for each database's collections.
            if (prefetchCollections) {
                // preload all of the collections so that they are ready immediately as possible
                Runnable preloadCollections = () -> {
                    for (String databaseName : connection.getDatabaseNames()) {
                        connection.getCollectionNames(databaseName, true, null);
                    }
                };
                new Daemon3TThread(preloadCollections, "MongoDBConnector::preloadCollections").start();
            }
            return true;
        } catch (MongoServerException | MongoTimeoutException e) {
            // Server and timeout errors get a connection-error prefix; every other failure gets
            // the database/collection prefix.
            throw new ConnectionManagerException("Connection error: " + e.getMessage())
                    .withCause(e);
        } catch (Exception ex) {
            throw new ConnectionManagerException("Failed to acquire database/collection names: " + ex.getMessage())
                    .withCause(ex);
        }
    }

    /**
     * Get all collection names in the given database.
     *
     * @param connection The connection holding the collections.
     * @param databaseName The database name to retrieve collections from.
     * @param success An optional callback to call with the resulting list.
     * @param failure An optional callback to call on failure
     */
    @Override
    public void getCollectionNames(Connection connection, final String databaseName, final Function<List<String>, Void> success, final Function<String, Void> failure) {
        // The work runs as a Runnable through CommandDispatcher. Its callback treats null or empty
        // text as success, and only non-empty text reaches failure, with the database name in
        // front.
        Runnable command = () -> {
            List<String> allCollections = new ArrayList<>();

            /*
             * The $external database has no collections registered under it, so querying it
             * would only cause network traffic.
             */
            if ("$external".equals(databaseName)) {
                if (null != success) {
                    success.apply(allCollections);
                }
                return;
            }

            // get database handle then refresh the collection [names]
            MongoClient client = (MongoClient) connection.getClient();
            DB db = client.getDB(databaseName);
            // The names come back as a Set and are copied into a list for the callback, in the
            // order that set iterates.
            Set<String> collectionNames = db.getCollectionNames();

            collectionNames.forEach(collName -> {
                allCollections.add(collName);
            });

            if (null != success) {
                success.apply(allCollections);
            }
        };
        CommandDispatcher.runCommand(command, (errMsg) -> {
            if (!Strings.isNullOrEmpty(errMsg)) {
                if (null != failure) {
                    errMsg = ("Failed to read collection names for database " + databaseName + ":\n\n" + errMsg);
                    failure.apply(errMsg);
                }
            }
            return null;
        });
    }

    /**
     * Reads the index descriptions of one collection through the dispatcher and passes their names
     * to success, skipping any description without a name field. Errors reach failure prefixed
     * with database.collection.
     */
    @Override
    public void getIndexNames(Connection connection, String databaseName, String collectionName, final Function<List<String>, Void> success, final Function<String, Void> failure) {
        Runnable command = () -> {
            List<String> indices = new ArrayList<>();
            // get database handle then read the index [names]
            MongoClient client = (MongoClient) connection.getClient();
            DB db = client.getDB(databaseName);
            DBCollection dbCollection = db.getCollection(collectionName);
            List<DBObject> indexInfos = dbCollection.getIndexInfo();
            for (DBObject indexInfo : indexInfos) {
                if (indexInfo.containsField("name")) {
                    indices.add((String) indexInfo.get("name"));
                }
            }

            if (null != success) {
                success.apply(indices);
            }
        };
        CommandDispatcher.runCommand(command, (errMsg) -> {
            if (!Strings.isNullOrEmpty(errMsg)) {
                if (null != failure) {
                    errMsg = ("Failed to read index names for " + databaseName + "." + collectionName + ":\n\n" + errMsg);
                    failure.apply(errMsg);
                }
            }
            return null;
        });
    }

    /**
     * Runs the database stats command through the dispatcher, converts the reply to a Document and
     * adds readable byte decorators before calling success. failure receives the dispatcher's text
     * without a prefix.
     */
    @Override
    public void getDBStats(Connection connection, String databaseName, Function<Document, Void> success, Function<String, Void> failure) {
        Runnable command = () -> {
            // get database handle then read its stats
            MongoClient client = (MongoClient) connection.getClient();
            DB db = client.getDB(databaseName);
            CommandResult dbStats = db.getStats();
            Document statsDoc = null;
            if (null != dbStats) {
                statsDoc = MongoConverter.convertToDocument(dbStats, "");
            }
            if (null != success) {
                success.apply(decorateKnownDBStatsFields(statsDoc));
            }

        };
        CommandDispatcher.runCommand(command, (errMsg) -> {
            if (!Strings.isNullOrEmpty(errMsg)) {
                if (null != failure) {
                    failure.apply(errMsg);
                }
            }
            return null;
        });

    }

    /**
     * Attaches display decorators to the size fields found by path, including the nested
     * extentFreeList.totalSize; absent fields are skipped. The values are left as they are, and
     * each decorator computes readable text from its field's value when called.
     */
    private Document decorateKnownDBStatsFields(Document statsDoc) {
        // create some human readable values only for known fields
        for (String path : Arrays.asList("avgObjSize", "dataSize", "storageSize", "indexSize", "fileSize", "extentFreeList.totalSize")) {
            final Field field = statsDoc.getFieldWithPathName(path);
            if (field != null) {
                field.setDecorator(() -> StringHelpers.toHumanReadableByteCount((Number) field.getValue()));
            }
        }
        // handle special case for field that is in MB
        final Field field = statsDoc.getFieldWithPathName("nsSizeMB");
        if (field != null) {
            // nsSizeMB holds megabytes, so it is scaled by 1,000,000 before formatting; for
            // example, 16 becomes 16,000,000 bytes.
            field.setDecorator(() -> StringHelpers.toHumanReadableByteCount(((Number) field.getValue()).longValue() * 1000000));
        }
        return statsDoc;
    }

    /**
     * Runs collStats with scale 1.0, so sizes come back in bytes, and converts the reply to a
     * Document for success. Unlike getDBStats, no decorators are added here.
     */
    @Override
    public void getCollectionStats(Connection connection, String databaseName, String collectionName, Function<Document, Void> success, Function<String, Void> failure) {
        Runnable command = () -> {
            // get database handle then read the collection stats
            MongoClient mongoClient = (MongoClient) connection.getClient();
            DB db = mongoClient.getDB(databaseName);
            db.getCollection(collectionName);
            // create a cmd object that contains this:
            /* {
             "collStats": collectionName,
             "scale": 1.0
             }
             */

            final DBObject statsCmd = new BasicDBObject();
            statsCmd.put("collStats", collectionName);
            statsCmd.put("scale", 1.0);

            CommandResult collStats = db.command(statsCmd);
            Document statsDoc = null;
            if (collStats != null) {
                statsDoc = MongoConverter.convertToDocument(collStats, "");
            }

            if (null != success) {
                success.apply(statsDoc);
            }
        };
        CommandDispatcher.runCommand(command, (errMsg) -> {
            if (!Strings.isNullOrEmpty(errMsg)) {
                if (null != failure) {
                    failure.apply(errMsg);
                }
            }
            return null;
        });
    }

    /**
     * getAllCollectionStats
     *
     * @param connection
     * @param databaseName
     * @param success
     * @param failure
     */
    @Override
    public void getAllCollectionStats(Connection connection, String databaseName, Function<QueryResult, Void> success, Function<String, Void> failure) {
        // Builds one Document per collection, named in listing order, each holding the collection
        // name plus whichever known stats fields the reply contains. Byte sizes get readable
        // decorators, while counts, flags and padding stay raw. The result goes to success once,
        // after every collection has been read, so a single failing stats call sends the error
        // text to failure instead.
        Runnable command = () -> {
            // iterate all collections in the database
            MongoConverter mongoConverter = new MongoConverter();
            MongoClient mongoClient = (MongoClient) connection.getClient();
            DB db = mongoClient.getDB(databaseName);
            // Numbers the documents from 1 in listing order; a database with users and logs gives
            // (1) {users} and (2) {logs}.
            int i = 1;
            final QueryResult statsResult = new QueryResultMongo(null, null, null);
            statsResult.setServerDescription(connection.getShortString());
            statsResult.setDatabase(databaseName);
            statsResult.setCollection("All Collections");
            for (String collName : db.getCollectionNames()) {
                final Document collStatsDoc = new Document("(" + (i++) + ") {" + collName + "}", "Collection");
                collStatsDoc.addField(new Field("Collection", FieldType.STRING, collName));
                // The document joins the result before its stats are filled, so a collection whose
                // stats reply is null still appears with just its name.
                statsResult.addDocument(collStatsDoc);

                DBCollection collection = db.getCollection(collName);
                // One stats round trip per collection, so the time grows with the number of
                // collections in the database.
                CommandResult collStats = collection.getStats();
                if (null != collStats) {

                    if (collStats.containsField("count")) {
                        Object val = collStats.get("count");
                        // The field type is derived from the reply value by the converter, and the
                        // value is stored as the server sent it.
                        collStatsDoc.addField(new Field("Count", mongoConverter.getDatabaseObjectType(val), val));
                    }
                    if (collStats.containsField("size")) {
                        Object val = collStats.get("size");
                        Field field = new Field("Size", mongoConverter.getDatabaseObjectType(val), val);
                        // The decorator casts the captured value to Number only for display; the
                        // field keeps the original value.
                        field.setDecorator(() -> StringHelpers.toHumanReadableByteCount((Number) val));
                        collStatsDoc.addField(field);
                    }
                    if (collStats.containsField("storageSize")) {
                        Object val = collStats.get("storageSize");
                        Field field = new Field("Storage Size", mongoConverter.getDatabaseObjectType(val), val);
                        field.setDecorator(() -> StringHelpers.toHumanReadableByteCount((Number) val));
                        collStatsDoc.addField(field);
                    }
                    if (collStats.containsField("avgObjSize")) {
                        Object val = collStats.get("avgObjSize");
                        Field field = new Field("Avg Object Size", mongoConverter.getDatabaseObjectType(val), val);
                        field.setDecorator(() -> StringHelpers.toHumanReadableByteCount((Number) val));
                        collStatsDoc.addField(field);
                    }
                    if (collStats.containsField("nindexes")) {
                        Object val = collStats.get("nindexes");
                        collStatsDoc.addField(new Field("Indexes", mongoConverter.getDatabaseObjectType(val), val));
                    }
                    if (collStats.containsField("totalIndexSize")) {
                        Object val = collStats.get("totalIndexSize");
                        Field field = new Field("Index Size", mongoConverter.getDatabaseObjectType(val), val);
                        field.setDecorator(() -> StringHelpers.toHumanReadableByteCount((Number) val));
                        collStatsDoc.addField(field);
                    }
                    if (collStats.containsField("paddingFactor")) {
                        Object val = collStats.get("paddingFactor");
                        collStatsDoc.addField(new Field("Padding", mongoConverter.getDatabaseObjectType(val), val));
                    }
                    if (collStats.containsField("systemFlags")) {
                        Object val = collStats.get("systemFlags");
                        collStatsDoc.addField(new Field("System Flags", mongoConverter.getDatabaseObjectType(val), val));
                    }
                    if (collStats.containsField("userFlags")) {
                        Object val = collStats.get("userFlags");
                        collStatsDoc.addField(new Field("User Flags", mongoConverter.getDatabaseObjectType(val), val));
                    }
                }
            }
            if (null != success) {
                success.apply(statsResult);
            }
        };
        CommandDispatcher.runCommand(command, (errMsg) -> {
            if (!Strings.isNullOrEmpty(errMsg)) {
                if (null != failure) {
                    failure.apply(errMsg);
                }
            }
            return null;
        });
    }

    /**
     * Returns false at once when the document has no opid field or its value is not an Integer.
     * Otherwise it queues the kill through the dispatcher and returns true, and the outcome
     * arrives through callback. killOp on admin is tried first, and only a reply that looks like
     * an unknown command leads to the fallback on dbName.
     */
    @Override
    public boolean killOperation(Connection connection, final String dbName, Document op, Consumer<String> callback) {
        final int opid;
        try {
            opid = (Integer) op.getField("opid").getValue();
        } catch (Exception ex) {
            return false;
        }
        Runnable command = () -> {
            MongoClient mongoClient = (MongoClient) connection.getClient();

            // 1. Try to use the db.killOp command
            DB db = mongoClient.getDB("admin");
            DBObject killCommand = new BasicDBObject("killOp", 1).append("op", opid);
            CommandResult killResult = db.command(killCommand);
            Logger.debug("{0}.killOp({1}) result={2}", dbName, opid, killResult);
            if (!killResult.ok()) {
                // Do we fall through and try the second mechanism?
                boolean commandNotFound;

                // Counts as an unknown command when the reply has a bad cmd key, or no such
                // command appears in errmsg or err.
                commandNotFound = killResult.containsKey("bad cmd")
                        || killResult.containsKey("errmsg") && killResult.get("errmsg").toString().contains("no such command")
                        || killResult.containsKey("err") && killResult.get("err").toString().contains("no such command");

                // if it wasn't the simple failure of "killOp", check the error code
                if (!commandNotFound) {
                    try {
                        // Without such text, the error code decides: 59 or 13390 also count as an
                        // unknown command. A missing or unusable code makes getInt throw, and that
                        // too is treated as an unknown command, so the fallback gets its chance.
                        int errorCode = killResult.getInt("code");
                        commandNotFound = errorCode == 59
                                || errorCode == 13390;
                    } catch (NullPointerException | IllegalArgumentException ex) {
                        commandNotFound = true;
                    }
                }

                // if the command was not found, try again with $cmd.sys.killop
                if (!commandNotFound) {
                    // The known command failed for another reason, so the error is thrown without
                    // a fallback, preferring the driver's own exception over a generic one.
                    if (null != killResult.getException()) {
                        throw killResult.getException();
                    } else {
                        throw new RuntimeException("db.killOp() command failed: " + killResult);
                    }
                } else {
                    Logger.debug("killOp command was NOT found, trying $cmd.sys.killOp\n{0}", killResult);
                }
            } else {
                return; // we succeeded, no further processing needed
            }

            // 2. Use $cmd.sys.killop (fallback if #1 failed above)
            try {
                // The fallback issues the kill as a findOne query on the $cmd.sys.killop
                // pseudo-collection of dbName, matching the opid.
                db = mongoClient.getDB(dbName);
                DBCollection sys = db.getCollection("$cmd.sys.killop");
                BasicDBObject q = new BasicDBObject("op", opid);
                // the result is not needed; failures surface as exceptions
                sys.findOne(q);
            } catch (Exception ex1) {
                // If the fallback also throws, the message carries both the first reply and the
                // fallback's error, so neither cause is lost.
                String errorMessage = String.format("Tried two ways to kill opid %d. Both failed:\n\n1. %s\n\nAND\n\n2. %s",
                        opid, killResult, ex1.getMessage());
                throw new RuntimeException(errorMessage);
            }
        };
        // callback goes straight to the dispatcher, so it receives the dispatcher's report for
        // whichever path ran.
        CommandDispatcher.runCommand(command, callback);
        return true;
    }

    @Override
    public void getServerBuildInfo(Connection connection, Consumer<QueryResult> successCallback, Consumer<String> failureCallback) {
        // Runs buildinfo on admin and wraps the reply as one document named (1) {server build
        // info} in a result for database admin with an empty collection. success still receives
        // the result, without a document, when the reply is null.
        Runnable command = () -> {
            MongoClient mongoClient = (MongoClient) connection.getClient();
            DB db = mongoClient.getDB("admin");
            CommandResult buildInfo = db.command("buildinfo");
            final QueryResult statsResult = new QueryResultMongo(null, null, null);
            statsResult.setServerDescription(connection.getShortString());
            statsResult.setDatabase("admin");
            statsResult.setCollection("");
            if (null != buildInfo) {
                Document statsDoc = MongoConverter.convertToDocument(buildInfo, "");
                statsResult.addDocument(statsDoc);
                statsDoc.setName("(1) {server build info}");
            }
            if (null != successCallback) {
                successCallback.accept(statsResult);
            }
        };
        CommandDispatcher.runCommand(command, (errMsg) -> {
            if (!Strings.isNullOrEmpty(errMsg)) {
                if (null != failureCallback) {
                    failureCallback.accept(errMsg);
                }
            }
            return null;
        });
    }

    @Override
    public void getServerStatus(Connection connection, Consumer<QueryResult> success, Consumer<String> failure) {
        // Same shape as getServerBuildInfo, but for serverStatus on admin, with the single
        // document named (1) {server status}.
        Runnable command = () -> {
            MongoClient mongoClient = (MongoClient) connection.getClient();
            DB db = mongoClient.getDB("admin");
            CommandResult serverStatus = db.command(new BasicDBObject("serverStatus", 1));
            final QueryResult statsResult = new QueryResultMongo(null, null, null);
            statsResult.setServerDescription(connection.getShortString());
            statsResult.setDatabase("admin");
            statsResult.setCollection("");
            if (null != serverStatus) {
                Document statsDoc = MongoConverter.convertToDocument(serverStatus, "");
                statsResult.addDocument(statsDoc);
                statsDoc.setName("(1) {server status}");
            }
            if (null != success) {
                success.accept(statsResult);
            }
        };
        CommandDispatcher.runCommand(command, (errMsg) -> {
            if (!Strings.isNullOrEmpty(errMsg)) {
                if (null != failure) {
                    failure.accept(errMsg);
                }
            }
            return null;
        });
    }

    /**
     * Create a ConnectionInfo object out of a supplied URI.
     *
     * @param uri A URI to be parsed into a ConnectionInfo.
     *
     * @return ConnectionInfo with attributes from the URI.
     */
    @Override
    public ConnectionInfo fromUri(String uri) {
        // Stays 0 while no 3t. options exist. With them, an absent version key means 1 and an
        // unparsable one leaves 0, and both are then logged as older than VERSION_URI.
        Integer uriVersion = 0;
        ConnectionInfo info = new ConnectionInfo();

        /*
         * The driver expects a password token after the user name, so when the
         * user info has no ':' an empty password is added.
        */
        if ( uri.startsWith("mongodb://") ) {
            int indexOfAt = uri.indexOf('@');
            if ( indexOfAt > -1 ) {
                String authData = uri.substring("mongodb://".length(), indexOfAt);
                if ( !authData.contains(":") ) {
                    uri = "mongodb://" + authData + ":" + uri.substring(indexOfAt);
                }
            }
        }

        // The 3t. options are read first and then stripped, so the driver parser only sees
        // standard options.
        Map<String, List<String>> extendedOptions = parse3TOptions(uri);
        uri = remove3TOptions(uri);

        MongoClientURI clientURI = new MongoClientURI(uri);
        String userName = clientURI.getUsername();
        // A user name means NORMAL mode, with the URI's database as the user database; the
        // credential checks below may change both the mode and that database.
        if (null != userName && !userName.trim().isEmpty()) {
            info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.NORMAL);
            info.setUserName(userName);
            char[] pwd = clientURI.getPassword();
            if (pwd != null) {
                info.setUserPassword(pwd, true);
            }
            if (null != clientURI.getDatabase()) {
                info.setUserDB(clientURI.getDatabase());
            }
        }

        // credentials set?
        MongoCredential credentials = clientURI.getCredentials();
        // The mechanism decides the mode: PLAIN is LDAP, GSSAPI is Kerberos with the URI's service
        // name or the default, and MONGODB-X509 is X509 with SSL forced on. The credential's
        // source, when non-empty, then replaces the user database taken from the path.
        if (null != credentials) {
            if (MongoCredential.PLAIN_MECHANISM.equals(credentials.getMechanism())) {
                info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.LDAP);
            } else if (MongoCredential.GSSAPI_MECHANISM.equals(credentials.getMechanism())) {
                info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.KERBEROS);
                info.setKerberosServiceName(
                        credentials.getMechanismProperty("service_name",
                                ConnectionInfo.getKerberosServiceNameDefault())
                );
            } else if (MongoCredential.MONGODB_X509_MECHANISM.equals(credentials.getMechanism())) {
                info.setAuthenticationMode(ConnectionInfo.AUTHENTICATION_MODES.X509);
                info.setUserName(userName);
                info.setUseSSL(true);
            }

            // the database name that should be used for authentication
            String source = credentials.getSource();
            if (!Strings.isNullOrEmpty(source)) {
                info.setUserDB(source.trim());
            }
        }

        // hosts
        List<String> hosts = clientURI.getHosts();
        // Each host string from the URI becomes one server description, keeping the URI's order.
        info.setServerDescriptionList(hosts.stream()
                .map(DBServerDescription::fromString)
                .collect(Collectors.toList())
        );

        // A required replica set name becomes the connection name, which a 3t.connection.name
        // option later overrides.
        if ( !StringHelpers.nullToEmpty(clientURI.getOptions().getRequiredReplicaSetName()).isEmpty() ) {
            info.setName(clientURI.getOptions().getRequiredReplicaSetName());
        }

        // Two or more hosts mean MULTI. With exactly one host the mode is left unchanged, and with
        // none only a warning is logged and the server list stays empty.
        switch ( hosts.size() ) {
            case 0:
                Logger.warn("No servers found in URI");
                break;
            case 1:
                // the URI may or may not be specifying Sharded/Direct so we keep the
                // default of Direct until connected to the server (the connection will be up)
                break;
            default:
                info.setConnectionMode(ConnectionInfo.CONNECTION_MODE.MULTI);
                break;
        }

        // read prefs
        info.setReadPreference(to3TReadPreference(clientURI.getOptions().getReadPreference()));

        // advanced settings
        info.setAdvancedMaxConnectionIdleTime(clientURI.getOptions().getMaxConnectionIdleTime());

        // check if the factory that was assigned was a SSL one
        if ( clientURI.getOptions().getSocketFactory() instanceof SSLSocketFactory) {
            info.setUseSSL(true);
        }

        // check MongoChef specific URI options
        // if available, override the defaults
        if ( extendedOptions.isEmpty() ) {
            Logger.debug("Parsing URI with NO 3T extensions");
        } else {
            // Every extension value goes through extractFromMap, which returns an empty string for
            // a missing key. The setters below therefore receive empty text, never null, when an
            // option is absent.
            String uriVersionString = extractFromMap(extendedOptions, URI_3T_URI_VERSION).trim();
            if ( uriVersionString.isEmpty() ) {
                uriVersion = 1;
            } else {
                try {
                    uriVersion = Integer.parseInt(uriVersionString);
                } catch ( NumberFormatException ex ) {
                    Logger.warn("Invalid URI version string: {0}", uriVersionString);
                }
            }
            if ( uriVersion < VERSION_URI ) {
                Logger.warn("URI is from previous version");
            }
            String connectionMode = extractFromMap(extendedOptions, URI_3T_CONNECTION_MODE);
            // An explicit 3t.connectionMode wins; only without it does the legacy 3t.sharded=true
            // give MULTI.
            if ( !connectionMode.isEmpty() ) {
                info.setConnectionMode(ConnectionInfo.CONNECTION_MODE.fromString(connectionMode));
            } else {
                // legacy sharded switch maps to MULTI
                // note: we don't set the Connection Type from Legacy and Direct mode if nothing is declared
                if ( extractFromMap(extendedOptions, URI_3T_CONNECT_TO_SHARDED).toLowerCase().equals("true") ) {
                    info.setConnectionMode(ConnectionInfo.CONNECTION_MODE.MULTI);
                }
            }
            // SSH fields are read only when 3t.ssh is true. The passphrase flag defaults to true
            // unless the URI says false, which matches toUri writing that flag only when it is
            // false.
            if ( extractFromMap(extendedOptions, URI_3T_USE_SSH).toLowerCase().equals("true") ) {
                info.setUseSSH(true);
                info.setSshAddress(extractFromMap(extendedOptions, URI_3T_SSH_ADDRESS));
                info.setSshPort(extractFromMap(extendedOptions, URI_3T_SSH_PORT));
                info.setSshAuthMode(
                        ConnectionInfo.SSH_AUTH_MODES.fromString(
                                extractFromMap(extendedOptions, URI_3T_SSH_AUTHMODE).toLowerCase()
                        )
                );
                info.setSshUserName(extractFromMap(extendedOptions, URI_3T_SSH_USER));
                info.setSshPassword(extractFromMap(extendedOptions, URI_3T_SSH_PASSWORD).toCharArray(), true);
                info.setSshPrivateKeyPath(extractFromMap(extendedOptions,URI_3T_SSH_PKPATH));
                info.setSshPrivateKeyPassword(extractFromMap(extendedOptions, URI_3T_SSH_PASSPHRASE).toCharArray(), true);
                if ( extractFromMap(extendedOptions, URI_3T_SSH_USE_PASSPHRASE).toLowerCase().equals("false") ) {
                    info.setUseSshPrivateKeyPassword(false);
                } else {
                    // default to TRUE
                    info.setUseSshPrivateKeyPassword(true);
                }
            } else {
                info.setUseSSH(false);
            }
            // NOTE: Deprecated 3T URI Values:
            //  URI_3T_REPLICA_CONNECTION_PREFERENCE
            //  URI_3T_REPLICA_PREFERRED_MEMBER
            extractFromMap(extendedOptions, URI_3T_REPLICA_CONNECTION_PREFERENCE);
            extractFromMap(extendedOptions, URI_3T_REPLICA_PREFERRED_MEMBER);
            info.setVisibleDatabases(extractFromMap(extendedOptions, URI_3T_VISIBLE_DBS));
            info.setKerberosRealm(extractFromMap(extendedOptions, URI_3T_KERBEROS_REALM));
            info.setKerberosKDC(extractFromMap(extendedOptions, URI_3T_KERBEROS_KDC));
            // The new key is tried first and the deprecated x509 key second, using
            // extractFromMap's key order.
            info.setClientCertPath(extractFromMap(extendedOptions, URI_3T_CLIENT_CERT, URI_3T_X509_CLIENT_CERT));
            info.setRootCACertPath(extractFromMap(extendedOptions, URI_3T_ROOT_CA, URI_3T_X509_ROOT_CA));
            // check certificate preference
            String certUsagePrefString = extractFromMap(extendedOptions, URI_3T_CERTIFICATE_PREFERENCE);
            // A certificate preference turns SSL on. Without a preference, a root CA path alone
            // means FROM_FILE with SSL, which covers URIs that carry no preference key.
            if ( !certUsagePrefString.isEmpty() ) {
                info.setUseSSL(true);
                info.setCertificateUsagePreference(CertificateUsagePreference.fromString(certUsagePrefString));
            } else {
                // legacy reading
                // a root CA path indicates the usage of a certificate file
                if ( !info.getRootCACertPath().isEmpty() ) {
                    info.setUseSSL(true);
                    info.setCertificateUsagePreference(CertificateUsagePreference.FROM_FILE);
                }
            }
            info.setClientCertPassword(extractFromMap(extendedOptions, URI_3T_CLIENT_CERT_PASSWORD, URI_3T_X509_CLIENT_CERT_PASSWORD).toCharArray(), true);
            // True when any password arrived or the flag says true, under either the new or the
            // deprecated key. For example, 3t.clientCertPassword=abc with no flag gives true.
            info.setUseClientCertPassword(
                    info.getClientCertPassword().length > 0 // any certificate passord introduces the "use"
                            ||
                            extractFromMap(extendedOptions, URI_3T_USE_CLIENT_CERT_PASSWORD, URI_3T_X509_USE_CLIENT_CERT_PASSWORD).toLowerCase().equals("true")
            );
            // unescape URI name
            String urlEscapedName = extractFromMap(extendedOptions,URI_3T_NAME);
            // toUri URL-encodes the name, so decoding restores it: My%20Server or My+Server both
            // become My Server.
            if ( !urlEscapedName.isEmpty() ) {
                try {
                    info.setName(URLDecoder.decode(urlEscapedName, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    Logger.warn(ex);
                    // Fallback and try anyway; this will be broken with "invalid" values e.g., a %20
                    info.setName(urlEscapedName);
                }
            }
            String rgbString = extractFromMap(extendedOptions, URI_3T_COLOR);
            if (!rgbString.isEmpty()) {
                info.getColorStore().setColor(rgbString);
            }
        }
        return info;
    }

    /**
     * Collects only options whose lowercased key starts with 3t, keeping every value of a repeated
     * key in arrival order and skipping parts without =. For ?3t.ssh=true&3T.SSH=false the map
     * holds 3t.ssh -> [true, false], and extractFromMap then returns true.
     */
    private Map<String, List<String>> parse3TOptions(String uri) {
        Map<String, List<String>> optionsMap = new HashMap<>();
        UriOptionsExtractor extractor = new UriOptionsExtractor(uri);
        Iterator<String> options = extractor.getOptions().iterator();
        while ( options.hasNext() ) {
            String part = options.next();
            // Splitting at the first = keeps any later = inside the value.
            int idx = part.indexOf("=");
            if ( idx >= 0 ) {
                String key = part.substring(0, idx).toLowerCase();
                if ( !key.startsWith("3t") ) {
                    continue;
                }
                String value = part.substring(idx + 1);
                List<String> valueList = optionsMap.get(key);
                if ( valueList == null ) {
                    valueList = new ArrayList<>(1);
                }
                valueList.add(value);
                optionsMap.put(key, valueList);
            }
        }
        return optionsMap;
    }

    /**
     * Tries the keys in the given order, lowercasing each to match parse3TOptions, and returns the
     * first non-empty value. Empty values are skipped, so 3t.x=&3t.x=abc yields abc. With no match
     * it returns an empty string, never null.
     */
    private String extractFromMap(Map<String, List<String>> map, String... keys) {
        for ( String key : keys ) {
            key = key.toLowerCase();
            if ( map.containsKey(key) ) {
                for ( String value : map.get(key) ) {
                    if ( value != null && !value.isEmpty() ) {
                        return value;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Removes the 3t options from the raw text by literal replacement. Each one is removed
     * together with the & that follows it when more options come after it; for example,
     * ?3t.ssh=true&ssl=true becomes ?ssl=true.
     */
    private String remove3TOptions(String uri) {
        UriOptionsExtractor extractor = new UriOptionsExtractor(uri);
        Iterator<String> options = extractor.getOptions().iterator();
        while ( options.hasNext() ) {
            // back to the raw text: the extractor decodes "&amp;" into '&'
            String option = options.next().replace("&", "&amp;");
            // the 3T- specific options that will be removed
            if ( option.startsWith("3t") ) {
                if ( options.hasNext() ) {
                    option = option + "&";
                }
                // Pattern.quote makes characters such as . and + in the option match literally
                // rather than as regex syntax.
                uri = uri.replaceAll(Pattern.quote(option), "");
            }
        }
        return uri;
    }

    /**
     * Create a URI out of the supplied connectionInfo.
     *
     * @param connectionInfo Connection Information to be packed into the URI for a MongoDB driver.
     * @param includePasswords Whether or not to included database/SSH passwords in the URI.
     * @param includeExtensions Whether or not to include the 3T-specific extensions in the URI.
     *
     * @return A URI representing the connection information provided.
     */
    @Override
    public String toUri(ConnectionInfo connectionInfo, boolean includePasswords, boolean includeExtensions) {
        StringBuilder sb = new StringBuilder("mongodb://");
        if (connectionInfo.isUseAuthentication()) {
            String userName = connectionInfo.getUserName();
            try {
                // User name and password are URL-encoded, so characters like @ or : cannot break
                // the authority part; on an encoding failure the raw text is kept and the error
                // logged.
                userName = URLEncoder.encode(userName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(e);
            }
            sb.append(userName);
            // Without passwords the URI holds only user@, which fromUri turns into user:@ when it
            // reads the URI back.
            if (includePasswords) {
                sb.append(":");
                String password = new String(connectionInfo.getUserPassword());
                try {
                    password = URLEncoder.encode(password, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(e);
                }
                sb.append(password);
            }
            sb.append("@");
        }
        sb.append(String.join(",", connectionInfo.getServerDescriptionList().stream()
                .filter(s -> s != null)
                .map(server -> server.getHost() + ":" + server.getPort())
                .collect(Collectors.toList())));
        boolean slashAdded = false;
        // The path carries the normal user database only when authentication is on; otherwise a
        // bare slash is added later, before the options.
        if (connectionInfo.isUseAuthentication()
                && !connectionInfo.getNormalAuthUserDB().isEmpty()) {
            sb.append("/");
            sb.append(connectionInfo.getNormalAuthUserDB());
            slashAdded = true;
        }
        // A HashSet holds the options, so duplicates collapse and their order in the output is not
        // fixed.
        Set<String> options = new HashSet<>();
        if (connectionInfo.isUseSSL()) {
            options.add("ssl=true");
        }
        if (connectionInfo.getAdvancedMaxConnectionIdleTime() > 0) {
            options.add("maxIdleTimeMS=" + connectionInfo.getAdvancedMaxConnectionIdleTime());
        }
        // readPreference is written unconditionally, so every URI built here has at least one
        // option and ends in a /? query.
        options.add("readPreference=" + connectionInfo.getReadPreference().toUriString());
        // The external mechanisms all authenticate against $external. Kerberos adds
        // gssapiServiceName only when the defaults are overridden, so otherwise fromUri falls back
        // to the default service name.
        switch (connectionInfo.getAuthenticationMode()) {
            case KERBEROS:
                options.add("authSource=$external");
                options.add("authMechanism=" + MongoCredential.GSSAPI_MECHANISM);
                // the GSSAPI service name is only added when the Kerberos defaults are overridden
                if (connectionInfo.isOverrideKerberosDefaults()) {
                    options.add("gssapiServiceName=" + connectionInfo.getKerberosServiceName());
                }
                break;
            case LDAP:
                options.add("authSource=$external");
                options.add("authMechanism=" + MongoCredential.PLAIN_MECHANISM);
                break;
            case X509:
                options.add("authSource=$external");
                options.add("authMechanism=" + MongoCredential.MONGODB_X509_MECHANISM);
                break;
            default:
                break;
        }
        // Extensions carry settings that the driver URI cannot express: the format version, the
        // URL-encoded name, the color, the connection mode, SSH, visible databases, the Kerberos
        // realm and KDC, and certificate options.
        if (includeExtensions) {
            options.add(URI_3T_URI_VERSION + "=" + VERSION_URI);
            String name = StringHelpers.nullToEmpty(connectionInfo.getName());
            if (!name.isEmpty()) {
                try {
                    options.add(URI_3T_NAME + "=" + URLEncoder.encode(name, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    Logger.warn(ex);
                }
            }
            String rgbString = connectionInfo.getColorStore().getRGBString();
            if (!rgbString.isEmpty()) {
                options.add(URI_3T_COLOR + "=" + rgbString);
            }
            // MULTI writes both the legacy 3t.sharded key and the mode key; fromUri prefers the
            // mode key when both are present.
            if (connectionInfo.getConnectionMode().equals(ConnectionInfo.CONNECTION_MODE.MULTI)) {
                options.add(URI_3T_CONNECT_TO_SHARDED + "=true");
            }
            options.add(URI_3T_CONNECTION_MODE + "=" + connectionInfo.getConnectionMode().toString());
            if (connectionInfo.isUseSSH()) {
                options.add(URI_3T_USE_SSH + "=true");
                options.add(URI_3T_SSH_ADDRESS + "=" + connectionInfo.getSshAddress());
                options.add(URI_3T_SSH_PORT + "=" + connectionInfo.getSshPort());
                options.add(URI_3T_SSH_AUTHMODE + "=" + connectionInfo.getSshAuthMode().toString());
                if (!connectionInfo.getSshUserName().isEmpty()) {
                    options.add(URI_3T_SSH_USER + "=" + connectionInfo.getSshUserName());
                    // SSH and certificate passwords are written only when requested, with & turned
                    // into &amp;, the form that the options extractor decodes back.
                    if (includePasswords && connectionInfo.getSSHPassword().length > 0) {
                        // TODO: confirm uri option encodes/decodes
                        options.add(URI_3T_SSH_PASSWORD + "=" + new String(connectionInfo.getSSHPassword()).replaceAll("&", "&amp;"));
                    }
                }
                if (!connectionInfo.getSshPrivateKeyPath().isEmpty()) {
                    options.add(URI_3T_SSH_PKPATH + "=" + connectionInfo.getSshPrivateKeyPath());
                    if (includePasswords && connectionInfo.getSshPrivateKeyPassword().length > 0) {
                        // TODO: confirm uri option encodes/decodes
                        options.add(URI_3T_SSH_PASSPHRASE + "=" + new String(connectionInfo.getSshPrivateKeyPassword()).replaceAll("&", "&amp;"));
                    }
                    // if the SSH passphrase is unused, then store that field
                    if (!connectionInfo.isUseSshPrivateKeyPassword()) {
                        options.add(URI_3T_SSH_USE_PASSPHRASE + "=" + connectionInfo.isUseSshPrivateKeyPassword());
                    }
                }
            }
            if (connectionInfo.getVisibleDatabases().length > 0) {
                // TODO: confirm uri option encodes/decodes
                options.add(URI_3T_VISIBLE_DBS + "=" + connectionInfo.getVisibleDatabasesAsString().replaceAll("&", "&amp;"));
            }
            if (connectionInfo.getAuthenticationMode().equals(ConnectionInfo.AUTHENTICATION_MODES.KERBEROS)) {
                if (connectionInfo.isOverrideKerberosDefaults()) {
                    if (!Strings.isNullOrEmpty(connectionInfo.getKerberosRealm())) {
                        options.add(URI_3T_KERBEROS_REALM + "=" + connectionInfo.getKerberosRealm());
                    }
                    if (!Strings.isNullOrEmpty(connectionInfo.getKerberosKDC())) {
                        options.add(URI_3T_KERBEROS_KDC + "=" + connectionInfo.getKerberosKDC());
                    }
                }
            }
            // Certificate options are written when SSL or X509 is on. The use-password flag
            // appears only when false, which matches fromUri's rule that any password implies
            // true.
            if (connectionInfo.isUseSSL() || connectionInfo.getAuthenticationMode().equals(ConnectionInfo.AUTHENTICATION_MODES.X509)) {
                // the below values are only applied when there is ssl or x509
                options.add(URI_3T_CERTIFICATE_PREFERENCE + "=" + connectionInfo.getCertificateUsagePreference().toString());
                if (!Strings.isNullOrEmpty(connectionInfo.getRootCACertPath())) {
                    options.add(URI_3T_ROOT_CA + "=" + connectionInfo.getRootCACertPath());
                }
                if (!Strings.isNullOrEmpty(connectionInfo.getClientCertPath())) {
                    options.add(URI_3T_CLIENT_CERT + "=" + connectionInfo.getClientCertPath());
                }
                if (!connectionInfo.isUseClientCertPassword()) {
                    options.add(URI_3T_USE_CLIENT_CERT_PASSWORD + "=" + connectionInfo.isUseClientCertPassword());
                }
                if (includePasswords && connectionInfo.getClientCertPassword().length > 0) {
                    // TODO: confirm uri option encodes/decodes
                    options.add(URI_3T_CLIENT_CERT_PASSWORD + "=" + new String(connectionInfo.getClientCertPassword()).replaceAll("&", "&amp;"));
                }
            }
        }
        if (options.size() > 0) {
            if (!slashAdded) {
                sb.append("/");
                slashAdded = true;
            }
            sb.append("?");
            sb.append(String.join("&", options));
        }
        return sb.toString();
    }

    /**
     * Create a file-friendly multiple URI export COMMENTED text.
     *
     * @param connectionInfos A collection of ConnectionInfos to be converted to a multi-URI string.
     * @param includePassword Whether or not to include passwords in the URI text blob.
     * @param includeExtensions Whether ot include any 3T URI extensions.
     *
     * @return A commented multi-URI string with line breaks separating URI blocks.
     */
    @Override
    public String toMultipleURIs(Collection<? extends ConnectionInfo> connectionInfos, boolean includePassword, boolean includeExtensions) {
        // Each connection becomes a // name line, then its URI and a blank line, all after a
        // two-line header with the export time, and the joined text is trimmed. fromMultipleURIs
        // depends on this layout: comment lines start with // and URIs are separated by blank
        // lines.
        return MessageFormat.format("// Connections Exported from MongoChef -- http://tools.example/dbclient\n"
                + "// Exported on {0,date} {0,time}\n\n", new Date())
                + connectionInfos.stream()
                .map((c) -> {
                    return "// " + c.getName() + "\n" + toUri(c, includePassword, includeExtensions) + "\n\n";
                })
                .reduce("", String::concat).trim();
    }

    /**
     * Parse a multi-URI string containing commented text into a list of ConnectionInfo objects.
     *
     * @param multipleUris A multi-URI string with URIs separated by line breaks as specified in
     *                     {@link MongoDBConnector#toMultipleURIs(java.util.Collection, boolean, boolean)}
     *
     * @return A list of {@link ConnectionInfo} objects with decoded values from the URI string.
     */
    @Override
    public List<ConnectionInfo> fromMultipleURIs(String multipleUris) {
        // trim all the lines starting with //
        String withoutCommentLines = String.join("\n", Arrays.asList(multipleUris.split("\\n")).stream()
                .filter((line) -> !line.startsWith("//"))
                .collect(Collectors.toList()));
        // Blocks are split on blank lines, with surrounding whitespace allowed, and each block is
        // parsed alone. A block that fails yields null rather than aborting, so the list has one
        // entry per block and callers must skip nulls.
        return Arrays.asList(withoutCommentLines.split("\\s*\\n\\s*\\n\\s*")).stream()
                .map((uri) -> {
                    try {
                        return fromUri(uri.trim());
                    } catch (Exception ex) {
                        Logger.debug(ex, "Failed to parse connection URI");
                        return null;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * A mongos answers isMaster with msg isdbgrid, which is how a sharded router is told apart
     * from a plain server. Driver errors are logged and treated as not sharded.
     */
    private boolean isSharded(Connection connection) {
        MongoClient client = (MongoClient) connection.getClient();
        try {
            final String result = StringHelpers.nullToEmpty(
                    client.getDB("admin")
                            .command(new BasicDBObject("isMaster", 1))
                            .get("msg")
            );
            return "isdbgrid".equals(result);
        } catch (MongoException ex) {
            Logger.debug(ex);
            Logger.warn("FAILED: assuming a NON-SHARDED connection");
            return false;
        }
    }

    /**
     * Keeps the driver's latest cluster description, which the legacy client does not expose.
     */
    private static class ClusterDescriptionListener extends ClusterListenerAdapter {
        /**
         * Written from the driver's event callbacks and read by getClusterInfo on other threads,
         * hence volatile; it stays null until the first change event arrives.
         */
        volatile ClusterDescription description;

        @Override
        public void clusterDescriptionChanged(ClusterDescriptionChangedEvent event) {
            description = event.getNewDescription();
        }
    }

    /**
     * Finds this class's listener among the client's cluster listeners and reads its latest
     * description, so no extra server call is made. Each server becomes a replica member with its
     * primary flag, the replica set name, and a state string combining both mongoToString
     * mappings, such as Online [PRIMARY] or Connecting... [UNKNOWN/OTHER].
     */
    private Pair<List<DBServerDescription>, ClusterType> getClusterInfo(MongoClient client, ReplicaSetStatus replicaSetStatus) {
        ClusterDescription clusterDescription = client.getMongoClientOptions().getClusterListeners().stream()
                .filter(ClusterDescriptionListener.class::isInstance).findFirst()
                .map(listener -> ((ClusterDescriptionListener) listener).description).get();
        ClusterType clusterType = clusterDescription.getType();
        String replicaName = replicaSetStatus.getName();
        List<DBServerDescription> serverDescriptionList = new ArrayList<>();
        for ( ServerDescription serverDescription : clusterDescription.getAll() ) {
            ServerAddress address = serverDescription.getAddress();
            DBReplicaMemberDescription replicaMemberDescription = DBReplicaMemberDescription.fromDBServerDescription(
                    new DBServerDescription(address.getHost(), address.getPort())
            );
            replicaMemberDescription.getRecentState().primary = serverDescription.isPrimary();
            replicaMemberDescription.getRecentState().replicaSetName = Strings.nullToEmpty(replicaName);
            replicaMemberDescription.getRecentState().stateStr = String.format(
                    "%s [%s]",
                    mongoToString(serverDescription.getState()),
                    mongoToString(serverDescription.getType()).toUpperCase()
            );
            serverDescriptionList.add(replicaMemberDescription);
        }
        return new Pair(serverDescriptionList, clusterType);
    }

    /**
     * Checks that the connection is usable, then builds the server list and cluster type. With a
     * replica set status it uses getClusterInfo; otherwise it lists the client's addresses,
     * wrapped as sharded descriptions when isSharded detects a router. The list is stored on the
     * Connection and its ConnectionInfo, and the cluster type sets the mode: replica set or
     * sharded gives MULTI, anything else DIRECT. Failures are logged and rethrown as
     * ConnectionManagerException.
     */
    @Override
    public void updateServerStatus(Connection connection) throws ConnectionManagerException {
        try {
            // let's try to get servers
            if ( connection == null ||
                    connection.getClient() == null ||
                    !(connection.getClient() instanceof MongoClient) ) {
                throw new Exception("Invalid connection / not found / is null");
            }
            if ( !connection.isConnected() ) {
                throw new Exception("Connection is closed");
            }
            ConnectionInfo connectionInfo = connection.getConnectionInfo();
            List<DBServerDescription> serverDescriptionList = null;
            MongoClient client = (MongoClient) connection.getClient();
            ClusterType clusterType;
            ReplicaSetStatus replicaSetStatus = client.getReplicaSetStatus();
            if ( replicaSetStatus != null ) {
                Logger.debug("Replica set detected");
                Pair<List<DBServerDescription>, ClusterType> clusterInfo = getClusterInfo(client, replicaSetStatus);
                serverDescriptionList = clusterInfo.getFirst();
                clusterType = clusterInfo.getSecond();
                // The provider captures the client and the status, so later calls reread the
                // listener's latest description without running this whole method again.
                connection.setServerProvider(() -> {
                    return getClusterInfo(client, replicaSetStatus)
                            .getFirst();
                });
            } else {
                Logger.debug("Direct connection OR mongos server(s)");
                boolean isSharded = isSharded(connection);
                serverDescriptionList = client.getServerAddressList().stream()
                        .map((serverAddress) -> new DBServerDescription(serverAddress.getHost(), serverAddress.getPort()))
                        .map((serverAddress) -> {
                            return isSharded ? DBShardedServerDescription.fromDBServerDescription(serverAddress) : serverAddress;
                        })
                        .collect(Collectors.toList());
                // A single address that is not a router counts as STANDALONE. Several addresses
                // count as SHARDED even when isSharded is false, so two plain addresses also lead
                // to MULTI below.
                clusterType = serverDescriptionList.size() <= 1 && !isSharded
                        ? ClusterType.STANDALONE
                        : ClusterType.SHARDED;
            }
            // update the connection's server list
            if ( serverDescriptionList != null ) {
                connection.setServerDescriptionList(serverDescriptionList);
            }
            // making sure the client information is updated (since we accessing the status)
            connectionInfo.setServerDescriptionList(serverDescriptionList);
            // update the connection type if available
            switch ( clusterType ) {
                case REPLICA_SET:
                    Logger.debug("ReplicaSet found: {0}", connection.getServerDescriptionList());
                    connectionInfo.setConnectionMode(ConnectionInfo.CONNECTION_MODE.MULTI);
                    break;
                case SHARDED:
                    Logger.debug("Sharded server detected: {0}", connection.getServerDescriptionList());
                    connectionInfo.setConnectionMode(ConnectionInfo.CONNECTION_MODE.MULTI);
                    break;
                default:
                    Logger.debug("Direct/Other server detected ({0}): {1}", clusterType, connection.getServerDescriptionList());
                    connectionInfo.setConnectionMode(ConnectionInfo.CONNECTION_MODE.DIRECT);
                    break;
            }
        } catch ( Exception ex ) {
            Logger.error(ex, "FAILED TO UPDATE");
            throw new ConnectionManagerException(ex);
        }
    }

    /**
     * Gives the role name shown inside the brackets of stateStr; any type not listed reads
     * Unknown/Other.
     */
    private String mongoToString(ServerType type) {
        switch ( type ) {
            case STANDALONE:
                return "Standalone";
            case REPLICA_SET_PRIMARY:
                return "Primary";
            case REPLICA_SET_SECONDARY:
                return "Secondary";
            case REPLICA_SET_ARBITER:
                return "Arbiter";
            case REPLICA_SET_GHOST:
                return "Ghost";
            case SHARD_ROUTER:
                return "Shard Router";
            default:
                return "Unknown/Other";
        }
    }

    /**
     * Only CONNECTED reads Online; every other connection state shows Connecting...
     */
    private String mongoToString(ServerConnectionState state) {
        switch ( state ) {
            case CONNECTED:
                return "Online";
            default:
                return "Connecting...";
        }
    }
}
