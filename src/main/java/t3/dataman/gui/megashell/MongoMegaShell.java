/*
 * Starts an external mongo shell process with --nodb, connects it from inside the shell to a
 * chosen server, and runs queued command batches on it one at a time from a single executor
 * thread. Each batch is written to the process's input followed by a quoted marker string, and the
 * reader collects output lines until one starts with the marker prefix, so each request's output
 * is kept apart. Startup is a chain of queued requests whose callbacks queue the next step: helper
 * definitions, connect, optional authentication, then a preamble request that hands the collected
 * startup text to the caller. After a request, once helpers are loaded and the preamble stage is
 * reached, hidden helper calls fetch a status object and a name list for autocompletion. A second
 * thread waits for the process to exit, reports a start failure if no preamble was sent, and tears
 * the shell down.
 */
package t3.dataman.gui.megashell;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;
import com.mongodb.BasicDBObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;
import t3.utils.EnvironmentElement;
import t3.utils.MongoChef;
import t3.utils.OperatingSystem;
import t3.utils.StringHelpers;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ServerDescription.DBServerDescription;
import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutableNotFoundException;
import t3.utils.properties.ShellExecutablePath;
import t3.utils.ssh.Session;
import t3.utils.ssh.SshException;

/**
 * Writes to the shell's input happen only in executeRequest, which runs on the executor thread;
 * every other method queues requests instead, so batches and their markers never interleave.
 */
public class MongoMegaShell implements MegaShell {

    /**
     * Interface which defines *chosing* functionality of the server to which we want to connect to
     */
    public interface ServerSupplier extends Supplier<DBServerDescription> {
    }

    /**
     * Random per class load, so ordinary shell output is very unlikely to start with it; any
     * output line that does start with it ends the current read.
     */
    private static final String MARKER_PREFIX = "3T@" + UUID.randomUUID().toString();

    /**
     * Hyphens are replaced because the value becomes part of a JavaScript function name, where
     * hyphens are not allowed; the same value is substituted into the loaded helper script so the
     * call matches the defined function.
     */
    private static final String GET_STATUS_UUID = UUID.randomUUID().toString().replace('-', '_');
    private static final String GET_STATUS_CMD = "t3_getStatus_" + GET_STATUS_UUID + "()";

    private static final String CAPTURE_ENV_UUID = UUID.randomUUID().toString().replace('-', '_');

    /**
     * Built the same way as GET_STATUS_CMD, from its own random suffix, and matched against the
     * helper script after placeholder substitution.
     */
    private static final String CAPTURE_ENV_CMD = "t3_captureEnv_" + CAPTURE_ENV_UUID + "()";

    /**
     * In AutoComplete, we don't suggest/use t3 helpers
     */
    private static final ImmutableSet<String> T3_HELPER_CMDS = ImmutableSet.of(
            GET_STATUS_CMD,
            CAPTURE_ENV_CMD);

    /**
     * Shell output lines which shouldn't be displayed to user.
     */
    private static final ImmutableSet<String> IGNORED_SHELL_OUTPUT_LINES = ImmutableSet.of(
            "Cannot use 'commands' readMode, degrading to 'legacy' mode");

    /**
     * One queued unit of work: the text to send, an optional callback for its output, and whether
     * status and environment should be fetched afterwards; flags are added after construction and
     * before the request is queued.
     */
    private static final class ExecuteCommandsRequest {
        /**
         * Flags to signal specific status of executed request
         */
        public enum Flags {
            /**
             * Checked by executeRequest so environment capture already runs for the preamble
             * request itself, while sentPreamble is still false.
             */
            IS_PREAMBLE_SEND_CMD // commands are sent to trigger preamble, regardless of type
        }

        /**
         * Unique per request and embedded in the end marker, so each batch has its own terminating
         * line.
         */
        public final String id = UUID.randomUUID().toString();
        public final String commands;
        /**
         * May be null, in which case executeRequest skips it; when present it runs on the executor
         * thread after status and environment have been refreshed.
         */
        public final Function<ShellOutput, Void> onOutputReceivedCallback;
        /**
         * False skips the status and environment helper calls after this request, so only the
         * request's own output is read.
         */
        public final boolean captureEnvironment;
        public final Set<Flags> flags = EnumSet.noneOf(Flags.class);

        /**
         * Defaults captureEnvironment to true.
         */
        private ExecuteCommandsRequest(
                final String commands,
                final Function<ShellOutput, Void> onOutputReceivedCallback) {
            this(commands, onOutputReceivedCallback, true);
        }

        private ExecuteCommandsRequest(
                final String commands,
                final Function<ShellOutput, Void> onOutputReceivedCallback,
                final boolean captureEnvironment) {

            this.commands = commands;
            this.onOutputReceivedCallback = onOutputReceivedCallback;
            this.captureEnvironment = captureEnvironment;
        }

        @Override
        public String toString() {
            return "ExecuteCommandsRequest{" +
                    "id='" + id + '\'' +
                    ", commands='" + commands + '\'' +
                    ", onOutputReceivedCallback=" + onOutputReceivedCallback +
                    ", captureEnvironment=" + captureEnvironment +
                    ", flags=" + flags +
                    '}';
        }
    }

    /**
     * Accumulates the visible output of each startup step into one preamble text, appending each
     * non-blank output trimmed and followed by a newline; the latest shell status wins and the
     * failed-to-start flag stays true once any output sets it.
     */
    private static final class PreambleCollector implements Function<ShellOutput, Void> {
        /**
         * Starts with empty text and a line count of zero.
         */
        private ShellOutput shellOutput = new ShellOutput("", 0);

        /**
         * Example: applying "a\n" and then "  b  " yields "a\nb\n"; a blank or null text leaves
         * the text unchanged but still replaces the status and may set the failure flag. The
         * output argument itself must not be null.
         */
        @Override
        public synchronized Void apply(final ShellOutput output) {

            // preamble lines number is no longer valid
            // -1 gives us a trigger to recompute it latter, after all 3T setup is done

            shellOutput = new ShellOutput(
                    Strings.nullToEmpty(output.getText()).trim().isEmpty()
                            ? shellOutput.getText()
                            : shellOutput.getText() + Strings.nullToEmpty(output.getText()).trim() + '\n',
                    -1,
                    output.getShellStatus(),
                    shellOutput.isShellProcessFailedToStart() || output.isShellProcessFailedToStart());

            return null;
        }

        /**
         * The count is the number of newlines plus one, so "a\nb\n" gives 3 and empty text gives
         * 1; since each appended chunk ends in a newline, this is one more than the number of
         * collected lines.
         */
        public synchronized ShellOutput getShellOutput() {
            // because approximate starting scrollback lines number can be used,
            // we must calculate preamble's lines number

            int lineCount = 1;
            final String text = shellOutput.getText();

            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lineCount++;
                }
            }

            return new ShellOutput(
                    text,
                    lineCount,
                    shellOutput.getShellStatus(),
                    shellOutput.isShellProcessFailedToStart());
        }
    }

    /**
     * Used only by isExecutable to decide whether the typed input is balanced.
     */
    private final MongoCommandParser mongoCommandParser = new MongoCommandParser();
    private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();
    private final Runnable onProcessTerminatedCallback;
    private final String shellExecutablePath;
    private final Process mongoShellProcess;
    /**
     * Created with auto-flush, so each println reaches the shell at once instead of waiting in a
     * buffer while the reader blocks.
     */
    private final PrintWriter shellInputWriter;
    /**
     * Reads the process's standard output, which also carries standard error because the builder
     * merges the two streams.
     */
    private final BufferedReader shellOutputReader;

    /**
     * Unbounded FIFO queue drained by the executor thread; requests run in the order they are
     * added, and callbacks that queue follow-up steps place them behind anything already waiting.
     */
    private final BlockingQueue<ExecuteCommandsRequest> commandsQueue = new LinkedBlockingQueue<>();
    private final Thread commandsExecutorThread;

    /**
     * Stays null when the connection does not use SSH; destroy closes and clears it.
     */
    private Session sshSession = null;
    /**
     * The local end of the SSH port forward; connect uses it with localhost, and it is meaningful
     * only when SSH is in use.
     */
    private int sshLocalPort;

    /**
     * Set to false only by destroy; both the executor loop and the output read loop stop on it.
     */
    private volatile boolean processIsRunning = true;
    /**
     * Set when the helper-definition request completes; until then no status or environment calls
     * are sent, and it stays false if the helper script cannot be loaded.
     */
    private volatile boolean utilsAvailable;
    /**
     * Set by sendPreamble, so status fetching begins with the preamble request and never runs for
     * earlier startup steps.
     */
    private volatile boolean includeStatus;
    /**
     * Set once the preamble callback has run; the termination listener reports a start failure
     * only while this is still false.
     */
    private volatile boolean sentPreamble;

    private volatile boolean isAutoCompleteEnabled = true;

    /**
     * The reference is replaced by a fully built map after each capture, so readers on other
     * threads see either the previous map or the new one, never a half-filled one.
     */
    private volatile Map<String, List<EnvironmentElement>> shellEnvironment = new HashMap<>();
    /**
     * Latest parsed status; null until the first status call has been parsed successfully.
     */
    private ShellStatus shellStatus;
    private final DBServerDescription dbServerDescription;
    /**
     * Caches the options each shell executable lists in its help output, keyed by executable path.
     */
    private Map<String, Set<String>> optionsFor =  new HashMap<>();

    /**
     * Runs in order: pick the target server, reject X.509 with a password-protected client
     * certificate, open the SSH tunnel, build the command, start the process, wrap its streams,
     * start the executor, queue the startup chain, and start the termination listener. Every
     * failure up to process start throws and closes any tunnel already opened.
     */
    public MongoMegaShell(
            final Connection connection,
            final String db,
            final Function<ShellOutput, Void> onPreambleReceivedCallback,
            final Runnable onProcessTerminatedCallback,
            final String shellExecutablePath,
            final ServerSupplier targetServerSupplier) throws Exception {

        this.onProcessTerminatedCallback = onProcessTerminatedCallback;
        this.shellExecutablePath = shellExecutablePath;   // store for getOptionsFor()

        DBServerDescription targetServer = null;

        // A supplier result is preferred; a null supplier or a null result falls back to the
        // connection's primary server, and if that is also null the constructor throws.
        if(targetServerSupplier != null) {
            targetServer = targetServerSupplier.get();
        }

        if (targetServer == null) {
            targetServer = connection.getPrimaryServer();
        }

        Logger.debug("Starting MongoMegaShell to {0}", targetServer);

        this.dbServerDescription = targetServer;

        if (dbServerDescription == null) {
            throw new Exception("No server found");
        }

        // Rejected before any tunnel or process is started, so nothing needs cleaning up on this
        // path.
        if (connection.getConnectionInfo().getAuthenticationMode()
                .equals(ConnectionInfo.AUTHENTICATION_MODES.X509)
                && connection.getConnectionInfo().isUseClientCertPassword()) {

            throw new Exception(
                    "IntelliShell is not available for this configuration.\n\n" +
                            "You are attempting to use IntelliShell with X.509 authentication " +
                            "and your user certificate is encrypted. This configuration is not supported at the " +
                            "moment but we are working on adding it in a future release of MongoChef.\n\n" +
                            "Please let us know if this feature is important in your environment.",
                    new IllegalArgumentException("X509"));
        }

        final ConnectionInfo connectionInfo = connection.getConnectionInfo();

        // Forwards a local port to the target host and port; on failure the session, if it was
        // created, is closed before the exception is rethrown.
        if (connectionInfo.isUseSSH()) {
            try {
                sshSession = Session.create(connectionInfo);
                sshLocalPort = sshSession.getPortForwarding(
                        dbServerDescription.getHost(),
                        dbServerDescription.getPort());
            } catch (SshException ex) {
                if (sshSession != null) {
                    sshSession.close();
                }

                throw ex;
            }
        }

        final List<String> shellCommand;
        try {
            shellCommand = createShellCommand(connection);

            Logger.debug("Shell cmd: " + shellCommand);

            // Merging standard error into the output stream means shell error messages arrive
            // through the same reader and become part of the request's output.
            final ProcessBuilder processBuilder = new ProcessBuilder(shellCommand)
                    .redirectErrorStream(true);
            // Points HOME at a subdirectory of the user's home, so anything the shell resolves
            // from HOME, such as its rc file, is looked up there instead of the real home
            // directory.
            processBuilder.environment().put("HOME", System.getProperty("user.home") + File.separatorChar + ".3T");
            setDyldLibraryPath(processBuilder);

            mongoShellProcess = processBuilder.start();
        } catch (Exception ex) {
            // the shell did not start: the SSH session opened above is not needed
            if (sshSession != null) {
                sshSession.close();
            }

            throw ex;
        }

        shellInputWriter = new PrintWriter(
                new OutputStreamWriter(
                        mongoShellProcess.getOutputStream(),
                        StandardCharsets.UTF_8),
                true);

        shellOutputReader = new BufferedReader(
                new InputStreamReader(
                        mongoShellProcess.getInputStream(),
                        StandardCharsets.UTF_8));

        // The executor is running before startShell queues the first request, so startup proceeds
        // while the constructor finishes.
        commandsExecutorThread = createCommandsExecutorThread();
        commandsExecutorThread.start();

        startShell(connection, db, onPreambleReceivedCallback);

        // Started last, once the process exists; it receives the command line so a start-failure
        // message can show exactly what was run.
        final Thread terminationListenerThread = createTerminationListenerThread(shellCommand, onPreambleReceivedCallback);
        terminationListenerThread.start();
    }

    /**
     * Sets DYLD_LIBRARY_PATH only when a value is available; used both for the shell itself and
     * for the help-output probe.
     */
    private void setDyldLibraryPath(ProcessBuilder processBuilder) {
        Optional<String> dyldLibraryPath = ShellExecutablePath.getDyldLibraryPath();
        if ( dyldLibraryPath.isPresent() ) {
            processBuilder.environment().put("DYLD_LIBRARY_PATH", dyldLibraryPath.get());
        }

    }

    /**
     * Queues a fixed line as its own request with environment capture turned off, and runs the
     * given callback once that request's marker has been read; any failure while queueing is
     * wrapped in a new exception.
     */
    private void providePemPassword(final Runnable onProvidedPemPasswordCallback) throws Exception {

        try {
            commandsQueue.add(new ExecuteCommandsRequest("manatee\n", output -> {
                onProvidedPemPasswordCallback.run();
                return null;
            }, false));
        } catch (final Exception ex) {
            throw new Exception("Unable to process request for PEM password.", ex);
        }
    }

    /**
     * A fresh collector is shared by every step of the startup chain so all their output ends up
     * in one preamble.
     */
    private void startShell(final Connection connection,
                            final String db,
                            final Function<ShellOutput, Void> onPreambleReceivedCallback) {
        final PreambleCollector preambleCollector = new PreambleCollector();

        createUtilityFunctions(output -> {
            connect(connection, db, onPreambleReceivedCallback, preambleCollector);
            return null;
        }, preambleCollector);
    }

    /**
     * The helper definitions are queued as the first request; when their marker returns,
     * utilsAvailable is set, their output joins the preamble, and the connect step is queued
     * through the callback. If the script cannot be loaded, the callback runs at once with null
     * output and the shell works without status or environment capture.
     */
    private void createUtilityFunctions(final Function<ShellOutput, Void> onCreatedUtilitiesCallback,
                                        final PreambleCollector preambleCollector) {
        String utilDefs = null;

        try {
            utilDefs = Resources.toString(Resources.getResource("mega_shell_utils.js"), Charsets.UTF_8);
        } catch (final IOException ex) {
            Logger.error(ex, "Unable to load mega shell utils.");
        }

        if (utilDefs != null) {
            // replaceFirst treats the placeholder as a regular expression and replaces only its
            // first occurrence; the placeholders contain no special characters, and the
            // replacement values contain only hex digits and underscores.
            final String defineUtilsCmd = utilDefs
                    .replaceFirst("@GET_STATUS_UUID@", GET_STATUS_UUID)
                    .replaceFirst("@CAPTURE_ENV_UUID@", CAPTURE_ENV_UUID);

            commandsQueue.add(new ExecuteCommandsRequest(defineUtilsCmd, output -> {
                utilsAvailable = true;

                preambleCollector.apply(output);
                onCreatedUtilitiesCallback.apply(output);

                return null;
            }));
        } else {
            onCreatedUtilitiesCallback.apply(null);
        }
    }

    /**
     * Builds the argument list: the executable path, SSL options when the connection uses SSL,
     * --norc when the resource file is disabled, and always --nodb, so the shell starts
     * unconnected and connect later attaches it from inside the shell.
     */
    private List<String> createShellCommand(final Connection connection)
            throws ShellExecutableNotFoundException {

        Logger.debug("\nUsing {0} which supports the following options:\n{1}", shellExecutablePath, getOptionsFor(shellExecutablePath));

        final ImmutableList.Builder<String> shellCommandBuilder = ImmutableList.builder();
        shellCommandBuilder.add(shellExecutablePath);

        final ConnectionInfo connectionInfo = connection.getConnectionInfo();

        // SSL support is judged from the executable's help output; if --ssl is not listed, startup
        // fails here instead of starting a shell that cannot connect.
        if (connectionInfo.isUseSSL()) {
            // ensure that the mega shell executable supports the "--ssl" argument!

            final boolean megaShellExecutableSupportsSSL = isOptionSupportedByShell(shellExecutablePath, "--ssl");

            if (!megaShellExecutableSupportsSSL) {
                throw new RuntimeException("Connection requires SSL but the configured shell executable '" +
                        shellExecutablePath + "' does not support it.");
            }

            shellCommandBuilder.add("--ssl");

            // FROM_FILE passes the configured CA file, FROM_OS passes a temporary file extracted
            // from the OS store, and any other preference accepts invalid certificates; if
            // extraction fails, the error is logged and no CA file is passed.
            switch (connectionInfo.getCertificateUsagePreference()) {
                case FROM_FILE:
                    shellCommandBuilder.add("--sslCAFile");
                    shellCommandBuilder.add(connectionInfo.getRootCACertPath());
                    break;

                case FROM_OS:
                    try {
                        final String caRootCert = connectionInfo.getTmpCertPathForShell();
                        Logger.debug("Using certificate extracted from OS store: {0}", caRootCert);

                        shellCommandBuilder.add("--sslCAFile");
                        shellCommandBuilder.add(caRootCert);
                    } catch (IOException ex) {
                        Logger.error(ex, "Failed to extract certificate into temporary file");
                    }
                    break;

                default:
                    shellCommandBuilder.add("--sslAllowInvalidCertificates");
                    break;
            }

            if (connectionInfo.isUseSSH()) {
                // if we are going through an SSH tunnel,the hostnames presented by the server will not match
                // our supplied hostname (localhost). We can bypass this by supplying an additional command
                // line argument but this argument is not available in older shell executables
                if (isOptionSupportedByShell(shellExecutablePath, "--sslAllowInvalidHostnames")) {
                    shellCommandBuilder.add("--sslAllowInvalidHostnames");
                } else {
                    Logger.warn("Doing SSL through SSH tunnel with no support for \"--sslAllowInvalidHostnames\"");
                }
            }

            // supply the client certificate file if there is one
            final String clientCertPath = connectionInfo.getClientCertPath();

            // The client certificate is passed only when a path is set; a password-protected
            // certificate is logged, since this command line supplies no password.
            if (!Strings.isNullOrEmpty(clientCertPath)) {
                shellCommandBuilder.add("--sslPEMKeyFile");
                shellCommandBuilder.add(clientCertPath);

                if (connectionInfo.isUseClientCertPassword()) {
                    Logger.warn("The Client Certificate is reportedly encrypted with a password. " +
                            "IntelliShell will probably not work");
                }
            }
        }

        // --norc is added when the property is false, so the shell skips its rc file.
        final boolean megaShellLoadResourceFile = AppProperties.INSTANCE.getMegaShellLoadResourceFile();

        if (!megaShellLoadResourceFile) {
            shellCommandBuilder.add("--norc");
        }

        shellCommandBuilder.add("--nodb");

        return shellCommandBuilder.build();
    }

    /**
     * Chooses the address from the shell's point of view: localhost and the forwarded port through
     * SSH, otherwise the server's host and port, with Kerberos and X.509 preferring the fully
     * qualified host name when it is not empty. Example: host h1, port 27017 and a blank db give
     * db = connect("h1:27017/test");.
     */
    private void connect(final Connection connection,
                         final String db,
                         final Function<ShellOutput, Void> onPreambleReceivedCallback,
                         final PreambleCollector preambleCollector) {

        String host;
        final int port;

        if (connection.getConnectionInfo().isUseSSH()) {
            host = "localhost";
            port = sshLocalPort;
        } else {
            switch (connection.getConnectionInfo().getAuthenticationMode()) {
                case KERBEROS:
                case X509:
                    host = dbServerDescription.getFQHN();

                    if (Strings.isNullOrEmpty(host)) {
                        host = dbServerDescription.getHost();
                    }
                    break;

                default:
                    host = dbServerDescription.getHost();
            }

            port = dbServerDescription.getPort();
        }

        // A null or blank database name falls back to "test", which is also the name the success
        // check expects.
        final String targetDb = Strings.nullToEmpty(db).trim().isEmpty()
                ? "test"
                : db;
        final String connectionString = host + ':' + port + '/' + targetDb;
        final String connectCmd = "db = connect(\"" + connectionString + "\");";

        commandsQueue.add(new ExecuteCommandsRequest(connectCmd, connectOutput -> {


            boolean connectSucceeded;

            // Connect succeeds when the trimmed last line equals the target database name. On
            // success only the earlier lines go to the preamble; on failure the whole output does.
            // split drops trailing empty strings, so output of only newlines gives an empty array
            // and counts as failure, while empty output gives one empty line that cannot match.
            final String[] split = connectOutput.getText().split("\n");

            if (split.length > 0) {
                final StringBuilder allButLastLine = new StringBuilder();

                for (int i = 0; i < split.length - 1; i++) {
                    allButLastLine.append(split[i]);
                    allButLastLine.append('\n');
                }

                final String lastLine = split[split.length - 1];
                // Example: output "connecting to: h1:27017/test\ntest\n" splits into two lines;
                // "test" matches, so the preamble gets "connecting to: h1:27017/test\n" with a
                // count of 1.
                connectSucceeded = Strings.nullToEmpty(lastLine).trim().equals(targetDb);

                preambleCollector.apply(connectSucceeded
                        ? new ShellOutput(allButLastLine.toString(), split.length - 1)
                        : connectOutput);
            } else {
                connectSucceeded = false;
            }

            if (connectSucceeded) {
                final ConnectionInfo connectionInfo = connection.getConnectionInfo();

                // Authentication is queued only after a successful connect, and success is judged
                // by the trimmed output being exactly "1".
                if (connectionInfo.isUseAuthentication()) {
                    final boolean authAndTargetDbsDiffer = connectionInfo.getNormalAuthUserDB() != null
                            && !connectionInfo.getNormalAuthUserDB().equals(targetDb);

                    // When the user's database differs from the target, the shell switches to it,
                    // authenticates, and switches back to the target before the preamble is
                    // queued, so the user lands in the requested database.
                    if (authAndTargetDbsDiffer) {
                        final String useAuthenticationDbCmd = "use " + connectionInfo.getNormalAuthUserDB();

                        commandsQueue.add(new ExecuteCommandsRequest(useAuthenticationDbCmd, null));

                        final String authCmd = createDbAuthCommand(connectionInfo);

                        commandsQueue.add(new ExecuteCommandsRequest(authCmd, authOutput -> {
                            final String authOutputText = Strings.nullToEmpty(authOutput.getText()).trim();

                            final boolean authSucceeded = authOutputText.equals("1");

                            if (authSucceeded) {
                                preambleCollector.apply(new ShellOutput("authenticated\n", 1));

                                final String useDbCmd = "use " + targetDb;

                                commandsQueue.add(new ExecuteCommandsRequest(useDbCmd, null));
                                sendPreamble(preambleCollector, onPreambleReceivedCallback);
                            } else {
                                final StringBuilder errorMessage = new StringBuilder("Authentication Failed.\n\n");
                                boolean isKerberosOrLDAP = false;

                                switch (connectionInfo.getAuthenticationMode()) {
                                    case KERBEROS:
                                    case LDAP:
                                        isKerberosOrLDAP = true;
                                        break;

                                    default:
                                        break;
                                }

                                // Mechanism-related errors for Kerberos or LDAP are reported as
                                // the shell lacking support for those methods instead of showing
                                // the raw error.
                                if (isKerberosOrLDAP
                                        && (authOutputText.contains("Missing expected field \"mechanism\"")
                                        || authOutputText.contains("Unsupported mechanism")
                                        || authOutputText.contains("mechanism GSSAPI is not supported")
                                        || authOutputText.contains("mechanism support not"))) {

                                    errorMessage.append("KERBEROS and LDAP authentication methods are not " +
                                            "supported by the currently configured mongo shell.\n\n" +
                                            "Please configure MongoChef to use the Enterprise shell:\n\n" +
                                            "You can download it at:\n" +
                                            "https://www.mongodb.com/download-center?jmp=nav#enterprise");
                                } else if (!connectionInfo.isUserPasswordProvided() &&
                                        authOutputText.contains("Missing expected field \"pwd\"")) {
                                    errorMessage.append("Password is explicitly required for an " +
                                            "IntelliShell connection with the given authentication method " +
                                            " and configuration.");
                                } else if (connectionInfo.getAuthenticationMode()
                                        .equals(ConnectionInfo.AUTHENTICATION_MODES.KERBEROS)) {
                                    errorMessage.append(String.format(
                                            "%s%n%n" +
                                                    "You are attempting to authenticate as " +
                                                    "'%s' but are logged in as '%s'.%n" +
                                                    "This mode is not supported in some configurations." +
                                                    "%n%n" +
                                                    "You may need to explicitly obtain the Kerberos " +
                                                    "ticket for '%s'.%n" +
                                                    "Kerberos tickets can be obtained by using the 'kinit' or " +
                                                    "the 'klist' program from your shell or command line.",
                                            authOutputText,
                                            connectionInfo.getUserName(),
                                            System.getProperty("user.name"),
                                            connectionInfo.getUserName()));
                                } else {
                                    errorMessage.append(authOutputText);
                                }

                                // The failure text goes into the preamble first, and exit is
                                // queued only after the preamble request, so the preamble is
                                // delivered and sentPreamble is set before the process ends and
                                // the listener does not report a start failure instead.
                                preambleCollector.apply(new ShellOutput(errorMessage.toString(), true));

                                sendPreamble(preambleCollector, onPreambleReceivedCallback);

                                final String exitCmd = "exit";

                                commandsQueue.add(new ExecuteCommandsRequest(exitCmd, null));
                            }

                            return null;
                        }));
                    } else {
                        // When the two databases match, authentication runs directly against the
                        // current database, with the same "1" success check.
                        final String authCmd = createDbAuthCommand(connectionInfo);

                        commandsQueue.add(new ExecuteCommandsRequest(authCmd, output -> {
                            final boolean authSucceeded = Strings.nullToEmpty(output.getText()).trim().equals("1");

                            if (authSucceeded) {
                                preambleCollector.apply(new ShellOutput("authenticated\n", 1));
                                sendPreamble(preambleCollector, onPreambleReceivedCallback);
                            } else {
                                preambleCollector.apply(new ShellOutput(
                                        "authentication failed, please review connection settings.\n", 1, true));
                                sendPreamble(preambleCollector, onPreambleReceivedCallback);

                                final String exitCmd = "exit";

                                commandsQueue.add(new ExecuteCommandsRequest(exitCmd, null));
                            }

                            return null;
                        }));
                    }
                } else {
                    // Without authentication the connect output alone forms the preamble.
                    sendPreamble(preambleCollector, onPreambleReceivedCallback);
                }
            } else {
                // A failed connect still delivers its full output as the preamble before exit is
                // queued, in the same order as the authentication failures.
                sendPreamble(preambleCollector, onPreambleReceivedCallback);

                final String exitCmd = "exit";

                commandsQueue.add(new ExecuteCommandsRequest(exitCmd, null));
            }

            return null;
        }));
    }

    /**
     * Every user name and password is escaped for a JavaScript string literal before being placed
     * in the command. Kerberos omits pwd when no password is stored, X.509 sends only the user,
     * LDAP uses PLAIN with digestPassword false, and NORMAL and any other mode use db.auth with
     * the user name and password.
     */
    private String createDbAuthCommand(final ConnectionInfo connectionInfo) {
        switch (connectionInfo.getAuthenticationMode()) {
            case KERBEROS:
                final char[] password = connectionInfo.getUserPassword();

                if (password == null || password.length == 0) {
                    return String.format(
                            "db.getSiblingDB(\"$external\").auth({mechanism: \"GSSAPI\", user: \"%s\"});",
                            JSONEscapers.STRING_ESCAPER_JS_STRING.escape(connectionInfo.getUserName()));
                } else {
                    return String.format(
                            "db.getSiblingDB(\"$external\").auth({mechanism: \"GSSAPI\", user: \"%s\", pwd: \"%s\"});",
                            JSONEscapers.STRING_ESCAPER_JS_STRING.escape(connectionInfo.getUserName()),
                            JSONEscapers.STRING_ESCAPER_JS_STRING.escape(new String(password)));
                }

            case X509:
                return String.format(
                        "db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-X509\", user: \"%s\"});",
                        JSONEscapers.STRING_ESCAPER_JS_STRING.escape(connectionInfo.getUserName()));

            case NORMAL:
                return String.format(
                        "db.auth(\"%s\", \"%s\");",
                        JSONEscapers.STRING_ESCAPER_JS_STRING.escape(connectionInfo.getUserName()),
                        JSONEscapers.STRING_ESCAPER_JS_STRING.escape(new String(connectionInfo.getUserPassword())));

            case LDAP:
                return String.format(
                        "db.getSiblingDB(\"$external\").auth({mechanism: \"PLAIN\", user: \"%s\", pwd: \"%s\", digestPassword: false});",
                        JSONEscapers.STRING_ESCAPER_JS_STRING.escape(connectionInfo.getUserName()),
                        JSONEscapers.STRING_ESCAPER_JS_STRING.escape(new String(connectionInfo.getUserPassword())));

            default:
                return String.format(
                        "db.auth(\"%s\", \"%s\");",
                        JSONEscapers.STRING_ESCAPER_JS_STRING.escape(connectionInfo.getUserName()),
                        JSONEscapers.STRING_ESCAPER_JS_STRING.escape(new String(connectionInfo.getUserPassword())));
        }
    }

    /**
     * includeStatus is set before the request is queued, so when the preamble request runs its
     * status is fetched, and the flag makes environment capture run for it too. The single space
     * goes straight to the queue, past execute's blank-input check.
     */
    private void sendPreamble(final PreambleCollector preambleCollector,
                              final Function<ShellOutput, Void> onPreambleReceivedCallback) {
        includeStatus = true;

        final ExecuteCommandsRequest sendPreambleCmd = new ExecuteCommandsRequest(" ", output -> {
            preambleCollector.apply(output);
            // The preamble callback receives the collector's whole text with its newline-based
            // line count, and only afterwards is sentPreamble set.
            onPreambleReceivedCallback.apply(preambleCollector.getShellOutput());
            sentPreamble = true;

            return null;
        });

        sendPreambleCmd.flags.add(ExecuteCommandsRequest.Flags.IS_PREAMBLE_SEND_CMD);
        commandsQueue.add(sendPreambleCmd);
    }

    /**
     * Probes each executable path once and reuses the result; an empty result from a failed probe
     * is cached too, so that path is not probed again.
     */
    protected Set<String> getOptionsFor(String shellExecutablePath) {
        Set<String> options = optionsFor.get(shellExecutablePath);

        if( options == null ) {
            options = createSupportedOptionsFor(shellExecutablePath);
            optionsFor.put(shellExecutablePath, options);
        }
        return options;
    }
    
    /**
     * Exact string membership: "--ssl" matches only an option listed as exactly "--ssl", not
     * "--sslCAFile".
     */
    protected boolean isOptionSupportedByShell(String shellExecutablePath, String option) {
        return getOptionsFor(shellExecutablePath).contains(option);
    }

    /**
     * Runs the executable with --help and records the first option on each output line. Blank or
     * nonexistent paths and any exception give an empty set.
     */
    private Set<String> createSupportedOptionsFor(final String megaShellExecutablePath) {

        try {
            if (Strings.nullToEmpty(megaShellExecutablePath).trim().isEmpty()) {
                return Collections.emptySet();
            }
            
            if (!new File(megaShellExecutablePath).exists()) {
                return Collections.emptySet();
            }

            final Set<String> optionsFound = new HashSet<>();

            final ProcessBuilder pb = new ProcessBuilder(megaShellExecutablePath, "--help");
            pb.redirectErrorStream(true);
            setDyldLibraryPath(pb);
            Process p = pb.start();
            final BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String s;
            final Pattern option = Pattern.compile("\\W(--\\w+)");

            // in the unlikely case that the exe is asking input, we could be waiting/hang forever
            // so just time out if it takes more that 10 seconds
            long started = System.currentTimeMillis();

            // The elapsed time is checked after each line is read, and the loop ends once it
            // reaches 10000 ms.
            while ((s = br.readLine()) != null && (System.currentTimeMillis() - started < 10000)) {
                // A space is prefixed so an option at the very start of a line still has a
                // non-word character before it; example: "--ssl   use SSL" gives "--ssl", and on
                // "--host arg (--port)" only "--host" is recorded.
                final Matcher matcher = option.matcher(" " + s);

                if (matcher.find()) {
                    final String match = matcher.group(1);
                    optionsFound.add(match);
                }
            }

            // if process is still alive, destroy it
            try {
                // Called whether or not the process has already exited, and its own failure is
                // only logged.
                p.destroy();
            } catch (Throwable t) {
                Logger.warn(t);
            }
            
            // return all options found so far
            return optionsFound;

        } catch (final Exception ex) {
            Logger.warn(ex, "Encountered exception whilst attempting to determine SSL availability " +
                    "of shell executable '" + megaShellExecutablePath + "'.");

            // return nothing
            return Collections.emptySet();
        }
    }

    /**
     * Takes requests one at a time until processIsRunning turns false. An interrupt from destroy
     * wakes take and is logged only if the shell is still meant to run; any other exception from a
     * request or its callback is logged and the loop goes on to the next request.
     */
    private Thread createCommandsExecutorThread() {
        return new Daemon3TThread(() -> {
            while (processIsRunning) {
                try {
                    final ExecuteCommandsRequest executeCommandsRequest = commandsQueue.take();

                    if (executeCommandsRequest != null) {
                        executeRequest(executeCommandsRequest);
                    }
                } catch (final InterruptedException ex) {
                    if (processIsRunning) {
                        Logger.warn(ex, "Unexpected interrupted exception.");
                    }
                } catch (final Exception ex) {
                    Logger.warn(ex, "Encountered exception whilst executing commands.");
                }
            }

        }, "MongoMegaShell::CommandsExecutor");
}

    /**
     * The request is written, then its marker, and output is read up to the marker; the recorded
     * duration covers only that part, not the helper calls after it. Status and environment are
     * then refreshed, and the callback runs last, so it sees getShellStatus and getEnvironment
     * already updated for this request.
     */
    private void executeRequest(final ExecuteCommandsRequest executeCommandsRequest) {
        final long startNanos = System.nanoTime();
        shellInputWriter.println(executeCommandsRequest.commands);
        shellInputWriter.println(createMarker(executeCommandsRequest.id));

        ShellOutput shellOutput = readShellOutput();
        final java.time.Duration duration = java.time.Duration.ofNanos(System.nanoTime() - startNanos);

        // Helper calls run only while the process is running, for requests that allow capture,
        // after helpers are loaded and once the preamble stage has begun.
        if (processIsRunning && executeCommandsRequest.captureEnvironment && utilsAvailable && includeStatus) {
            try {
                final ExecuteCommandsRequest getStatusRequest = new ExecuteCommandsRequest(GET_STATUS_CMD, null);
                shellInputWriter.println(getStatusRequest.commands);
                shellInputWriter.println(createMarker(getStatusRequest.id));

                final ShellOutput getStatusOutput = readShellOutput();

                BasicDBObject status = null;

                try {
                    // An unparseable status is logged and leaves the previous shellStatus and the
                    // original output in place.
                    status = jsonParser.parse(getStatusOutput.getText());
                } catch (JsonParseException ex) {
                    Logger.error(ex, "Unable to parse status '" + getStatusOutput.getText() + "'.");
                }

                if (status != null) {
                    // The casts expect the status fields to be a boolean and strings; a mismatch
                    // is caught by the outer handler, and the callback still receives the output
                    // without status.
                    shellStatus = new ShellStatus(
                            (Boolean) status.get("statusOk"),
                            (String) status.get("host"),
                            (String) status.get("process"),
                            (String) status.get("version"),
                            (String) status.get("state"),
                            (String) status.get("db"),
                            (String) status.get("users"));

                    shellOutput = new ShellOutput(
                            shellOutput.getText(),
                            shellOutput.getLineCount(),
                            shellStatus);
                }

                if (isAutoCompleteEnabled) {
                    // Environment capture starts with the preamble request and then runs after
                    // each later request that passes the status conditions.
                    final boolean sendingPreambleOrLater = executeCommandsRequest.flags.contains(ExecuteCommandsRequest.Flags.IS_PREAMBLE_SEND_CMD) || sentPreamble;

                    if (sendingPreambleOrLater) {
                        final ExecuteCommandsRequest captureEnvRequest = new ExecuteCommandsRequest(CAPTURE_ENV_CMD, null);

                        shellInputWriter.println(captureEnvRequest.commands);
                        shellInputWriter.println(createMarker(captureEnvRequest.id));

                        final Stopwatch stopwatch = Stopwatch.createStarted();

                        final ShellOutput captureEnvOutput = readShellOutput();

                        Logger.debug("Captured shell env in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms.");

                        BasicDBObject shellEnv = null;

                        try {
                            // Lines starting with the readMode notice are removed before parsing,
                            // since they would break the JSON.
                            final String pureCaptureEnvOutput = stripStatusMessages(captureEnvOutput.getText());
                            shellEnv = jsonParser.parse(pureCaptureEnvOutput);
                        } catch (JsonParseException ex) {
                            Logger.error(ex, "Unable to parse captured env for commands '" +
                                    executeCommandsRequest.commands + "':\n" + captureEnvOutput.getText() + '\n');
                        }

                        if (shellEnv != null) {
                            // filled aside and published whole, as the UI reads it meanwhile
                            final Map<String, List<EnvironmentElement>> environment = new HashMap<>();

                            // Each value is a list of [name, type] pairs; example: ["x", "number"]
                            // becomes an element named x with type number and empty help. Helper
                            // functions are dropped by comparing the name plus "()" with the
                            // helper call strings.
                            for (final Map.Entry<String, Object> entry : shellEnv.entrySet()) {
                                @SuppressWarnings("unchecked") final List<List<String>> environmentData =
                                        (List<List<String>>) entry.getValue();
                                final List<EnvironmentElement> environmentElements = new ArrayList<>();

                                for (final List<String> cd : environmentData) {
                                    final String name = cd.get(0);

                                    // filter out t3 helpers
                                    boolean isT3HelperCmd = false;

                                    for (final String cmd : T3_HELPER_CMDS) {
                                        if (cmd.equals(name + "()")) {
                                            isT3HelperCmd = true;
                                            break;
                                        }
                                    }

                                    if (!isT3HelperCmd) {
                                        final String type = cd.get(1);
                                        final String help = "";
                                        environmentElements.add(new EnvironmentElement(name, type, help));
                                    }
                                }

                                environment.put(entry.getKey(), environmentElements);
                            }
                            shellEnvironment = environment;

                            Logger.debug("Updated shell env in " + stopwatch.stop().elapsed(TimeUnit.MILLISECONDS) + " ms in total.");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set on whichever output is returned, whether or not status was attached to it.
        shellOutput.setDuration(duration);
        if(shellOutput.getDuration() == null) {
            Logger.debug("MongoMegaShell.executeRequest(): shellOutput.duration = null");
        }


        if (executeCommandsRequest.onOutputReceivedCallback != null) {
            executeCommandsRequest.onOutputReceivedCallback.apply(shellOutput);
        }
    }

    /**
     * Keeps every line that does not start with the readMode notice and ends each kept line with a
     * newline; example: "a\n" splits into "a" and "", giving "a\n\n".
     */
    private String stripStatusMessages(String text) {
        final StringBuilder result = new StringBuilder();

        Splitter.on('\n').splitToList(text).stream()
                .filter(line -> !line.startsWith("Cannot use 'commands' readMode"))
                .forEach(line -> {
                    result.append(line).append('\n');
                });

        return result.toString();
    }

    /**
     * Reads until a line starting with the marker prefix, which is not included in the result;
     * ignored notices are dropped and each kept line is counted and newline-terminated. End of
     * stream or a read error only pauses 10 ms and retries, so the loop ends only on the marker or
     * once processIsRunning is false.
     */
    private ShellOutput readShellOutput() {
        final long interReadPause = 10;
        final StringBuilder text = new StringBuilder();
        int lineCount = 0;
        String line = null;

        while (true) {
            if (!processIsRunning) {
                break;
            }

            try {
                line = shellOutputReader.readLine();

                if (line == null) {
                    interReadSleep(interReadPause);
                } else {
                    if (!line.startsWith(MARKER_PREFIX)) {
                        if (!IGNORED_SHELL_OUTPUT_LINES.contains(line)) {
                            text.append(line);
                            text.append('\n');

                            lineCount++;
                        } else {
                            Logger.debug("Ignored line '" + line + "'.");
                        }
                    } else {
                        break;
                    }
                }
            } catch (final IOException ex) {
                Logger.warn(ex, "Encountered exception reading shell output.");
                interReadSleep(interReadPause);
            }
        }

        return new ShellOutput(text.toString(), lineCount);
    }

    /**
     * An interrupt, such as the one destroy sends to the executor, is logged and swallowed; the
     * read loop then sees processIsRunning false and returns.
     */
    private void interReadSleep(final long interReadPause) {
        try {
            Thread.sleep(interReadPause);
        } catch (final InterruptedException ex) {
            Logger.debug(ex, "Interrupted during inter read pause.");
        }
    }

    /**
     * Waits for the process to exit. If no preamble was sent, it reports a start failure through
     * the preamble callback, showing the full command line and where the shell settings live; then
     * it destroys the shell and runs the termination callback. If interrupted while waiting,
     * neither callback runs.
     */
    private Thread createTerminationListenerThread(final List<String> shellCommand,
                                                   final Function<ShellOutput, Void> onPreambleReceivedCallback) {
        return new Daemon3TThread(
                () -> {
                    try {
                        mongoShellProcess.waitFor();

                        if (!sentPreamble) {
                            // We have not received a preamble and the process has
                            // terminated already so report a failure!
                            final String error = new StringBuilder()
                                    .append("Warning: ")
                                    .append(MongoChef.getAppName())
                                    .append(" was unable to start the mongo shell executable.\n\n")
                                    .append("This is an executable called 'mongo' on Mac and Linux systems or \n")
                                    .append("'mongo.exe' on Windows systems.\n\n")
                                    .append("Attempted to execute:\n")
                                    .append(Joiner.on(' ').join(shellCommand))
                                    .append("\n\n")
                                    .append("Please review the settings on the 'Shell' page in the 'Preferences...' dialog,\n")
                                    .append("which is accessible from the ")
                                    .append(OperatingSystem.isMac() ? "'3T " + MongoChef.getAppName() + "' application" : "'Edit'")
                                    .append(" menu.\n")
                                    .toString();
                            onPreambleReceivedCallback.apply(new ShellOutput(
                                    error,
                                    StringHelpers.countLines(error),
                                    true));
                        }

                        destroy();
                        onProcessTerminatedCallback.run();
                    } catch (final InterruptedException ex) {
                        Logger.debug(ex, "Mongo shell termination listener process was interrupted.");
                    }
                },
                "MongoMegaShell::terminationListener");
    }

    @Override
    public boolean isExecutable(final String commands) {
        // Only balanced input is considered ready to run.
        return mongoCommandParser.isBalanced(commands);
    }

    @Override
    public void execute(final String commands,
                        final Function<ShellOutput, Void> onOutputReceivedCallback) {
        execute(commands, onOutputReceivedCallback, true);
    }

    /**
     * Ignored once the process has stopped or when the text is null or blank; otherwise the
     * trimmed text is queued behind any pending requests.
     */
    @Override
    public void execute(final String commands,
                        final Function<ShellOutput, Void> onOutputReceivedCallback,
                        final boolean captureEnvironment) {
        if (!processIsRunning) {
            return;
        }

        final String cmds = Strings.nullToEmpty(commands).trim();

        if (cmds.isEmpty()) {
            return;
        }

        commandsQueue.add(new ExecuteCommandsRequest(cmds, onOutputReceivedCallback, captureEnvironment));
    }

    /**
     * The marker is a quoted string literal; evaluating it makes the shell print its contents
     * without quotes, producing a line that starts with MARKER_PREFIX followed by @ and the
     * request id.
     */
    private String createMarker(final String id) {
        return '"' + MARKER_PREFIX + '@' + id + '"';
    }

    @Override
    public Map<String, List<EnvironmentElement>> getEnvironment() {
        // Returns the current map reference, which is empty until the first capture and replaced,
        // not modified, by later captures.
        return shellEnvironment;
    }

    @Override
    public ShellStatus getShellStatus() {
        // Null until a status call has been parsed successfully.
        return shellStatus;
    }

    /**
     * Runs once: the flag is cleared first so the executor and read loops stop, the executor is
     * interrupted to leave a blocking take or sleep, the process is killed, and the SSH tunnel is
     * closed. The termination listener calls it after the process exits, so a second call returns
     * at once.
     */
    @Override
    public void destroy() {
        if (!processIsRunning) {
            return;
        }

        processIsRunning = false;
        commandsExecutorThread.interrupt();
        mongoShellProcess.destroy();

        if (sshSession != null) {
            sshSession.close();
            sshSession = null;
        }
    }
}
