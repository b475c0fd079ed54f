/*
 * Runs a TCP listener that hands each accepted client to a protocol-specific handler, and offers a
 * helper that force-kills whatever processes the OS reports on a port. startServer first builds
 * the codecs once from XML configs and then shares them with every per-client thread.
 * killProcessOnPort shells out to netstat or lsof and feeds each reported PID to taskkill or kill.
 */
import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.mbplugin.codex.Codex;
import id.co.zenlabex.mbplugin.codex.CodexFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ServerManager {
    private static final Logger log = Logger.getLogger(ServerManager.class);

    /**
     * Blocks for the life of the server: the accept loop has no exit, so the method returns only
     * after an exception, which is logged rather than rethrown.
     */
    public static void startServer(int port, String protocol) {
        try {
            Config config = ConfigFactory.getConfig(null, "file://config.xml");
            Codex isoCodex = null;
            Codex abcsInCodex = null;
            Codex abcsOutCodex = null;
            // Any protocol starting with iso-8583 takes its codex from config.xml, while exactly
            // "abcs" builds an in and an out codex from configbds.xml; any other protocol leaves
            // all three null yet still reaches the ABCS handler below.
            if (protocol.startsWith("iso-8583")) {
                isoCodex = new CodexFactory(null, config).getCodex(protocol);
            } else if ("abcs".equals(protocol)) {
                CodexFactory factory = new CodexFactory(null, "file://configbds.xml");
                abcsInCodex = factory.getCodex("abcs-in");
                abcsOutCodex = factory.getCodex("abcs-out");
            }

            try (ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"))) {
                System.out.println(protocol + " listening on 0.0.0.0:" + port);
                while (true) {
                    final Socket clientSocket = socket.accept();
                    System.out.println("[" + protocol + "] Client connected: " + clientSocket.getRemoteSocketAddress());
                    // Pass correct codex(es) to handler
                    final Codex isoCodexRef = isoCodex;
                    final Codex abcsInCodexRef = abcsInCodex;
                    final Codex abcsOutCodexRef = abcsOutCodex;
                    // The codex variables are reassigned above, so they are not effectively final;
                    // the final copies are what let the lambda capture them. Each client gets its
                    // own thread, and handler failures are only printed there, never reaching the
                    // outer log.
                    new Thread(() -> {
                        try {
                            if (protocol.startsWith("iso-8583")) {
                                IsoClientHandler.handle(clientSocket, protocol, isoCodexRef);
                            } else {
                                AbcsClientHandler.handle(clientSocket, protocol, abcsInCodexRef, abcsOutCodexRef);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            log.error("[" + protocol + "] Error starting server", e);
        }
    }

    /**
     * Finds PIDs by scanning the text output of an OS tool for the port and force-kills each one;
     * the kill processes are started but never waited on.
     */
    public static void killProcessOnPort(int port) {
        try {
            String osName = System.getProperty("os.name").toLowerCase();
            Process process;

            if (osName.contains("win")) {
                // Windows: Use netstat to find the PID, through cmd, which runs the pipe
                process = Runtime.getRuntime().exec(new String[] { "cmd", "/c", "netstat -ano | findstr :" + port });
            } else {
                // Unix: Use lsof to find the PID
                process = Runtime.getRuntime().exec("lsof -i :" + port);
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    String pid = null;

                    if (osName.contains("win")) {
                        pid = parts[parts.length - 1]; // PID is the last column in Windows
                    } else {
                        if (parts.length > 1) {
                            pid = parts[1]; // PID is typically the second column in Unix
                        }
                    }

                    if (pid != null) {
                        if (osName.contains("win")) {
                            Runtime.getRuntime().exec("taskkill /PID " + pid + " /F");
                        } else {
                            Runtime.getRuntime().exec("kill -9 " + pid);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here; any other runtime failure propagates to the caller.
            e.printStackTrace();
        }
    }
}
