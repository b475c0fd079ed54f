/*
 * Drives the listener for the "iso-8583-finnet" codex over a real socket. Requests framed by a
 * four-digit ASCII length are written in pieces or back to back, and each answer is read by its
 * own length prefix and decoded with the same codex from config.xml. Stdout is captured so the
 * test can check which message types the handler printed. A second test checks that startServer
 * returns when its port is taken or its codex id is unknown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.mbplugin.codex.CodexContext;
import id.co.zenlabex.mbplugin.codex.CodexFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IsoClientHandlerTest {

    /**
     * Binds port 0 so the system picks a free port, then closes the socket so the listener under
     * test can bind that number.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The listener starts on another thread, so connecting is retried every 100 ms; i runs from 0
     * to 101, making 102 tries, and the last failure is rethrown.
     */
    static Socket connect(int port) throws Exception {
        for (int i = 0;; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (Exception ex) {
                if (i > 100) throw ex;
                Thread.sleep(100);
            }
        }
    }

    /**
     * The four prefix digits give the body length, and the buffer handed to the codex keeps the
     * prefix in front: "0106" gives a 110-byte buffer. Decode must return true, or the assertion
     * fails.
     */
    static Map<String, Object> readAnswer(DataInputStream in) throws Exception {
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] b = new byte[4 + Integer.parseInt(new String(len, StandardCharsets.US_ASCII))];
        System.arraycopy(len, 0, b, 0, 4);
        in.readFully(b, 4, b.length - 4);
        Map<String, Object> m = new HashMap<>();
        assertTrue(new CodexFactory(null, ConfigFactory.getConfig(null, "file://config.xml"))
                .getCodex("iso-8583-finnet").decode(new CodexContext(), m, ByteBuffer.wrap(b)));
        return m;
    }

    @Test(timeout = 30000)
    public void answersIsoRequests() throws Exception {
        int port = freePort();
        Thread t = new Thread(() -> ServerManager.startServer(port, "iso-8583-finnet"));
        t.setDaemon(true);
        t.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try (Socket s = connect(port)) {
            OutputStream os = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // bits 2, 3, 4, 7, 11, 37, 41 and 62, written in two parts
            String req = "0200" + "7220000008800004" + "164111111111111111" + "380000" + "000000010000"
                    + "1218103000" + "123456" + "123456789012" + "TERM0001" + "011HELLO WORLD";
            // The body is 106 characters, so the frame starts "0106".
            req = String.format("%04d", req.length()) + req;
            // The first 30 bytes end six characters into field 2 ("164111"), so the handler sees a
            // frame cut inside a field and must wait for the rest.
            os.write(req.substring(0, 30).getBytes(StandardCharsets.US_ASCII));
            os.flush();
            Thread.sleep(200);
            os.write(req.substring(30).getBytes(StandardCharsets.US_ASCII));
            Map<String, Object> m = readAnswer(in);
            assertEquals("0210", m.get("messageType"));
            assertEquals("00", m.get("responseCode"));
            assertEquals("4111111111111111", m.get("primaryAccountNumber"));
            assertEquals("380000", m.get("processingCode"));
            assertEquals("000000010000", m.get("transactionAmount"));
            assertEquals("1218103000", m.get("transmissionDateTime"));
            assertEquals("123456", m.get("systemTraceAuditNumber"));
            assertEquals("123456789012", m.get("retrievalReferenceNumber"));
            assertEquals("TERM0001", m.get("terminalId"));
            assertEquals("HELLO WORLD", m.get("reservedPrivate2"));
            // finnet's param-map entry, a script over the request
            assertEquals("FINNET 123456789012", m.get("reservedPrivate3"));

            // The next answer is the 0810, so the request in two parts got one answer.
            String echo = "0800" + "8220000000000000" + "0400000000000000" + "1218103000" + "000001" + "301";
            // The 0800 body is 55 characters; its first bitmap has bit 1 set, so a second bitmap
            // follows and marks bit 70, which carries "301".
            os.write((String.format("%04d", echo.length()) + echo).getBytes(StandardCharsets.US_ASCII));
            m = readAnswer(in);
            assertEquals("0810", m.get("messageType"));
            assertEquals("301", m.get("networkManagementInformationCode"));

            // Two requests in one write get an answer each.
            String two = String.format("%04d", echo.length()) + echo + req;
            os.write(two.getBytes(StandardCharsets.US_ASCII));
            assertEquals("0810", readAnswer(in).get("messageType"));
            assertEquals("0210", readAnswer(in).get("messageType"));
        } finally {
            System.setOut(out);
        }
        // A full buffer that never decodes ends the connection.
        try (Socket s = connect(port)) {
            // The prefix announces 9999 body bytes but only 8188 follow, 8192 bytes in all, so no
            // frame completes; a read of -1 means the server closed the socket.
            s.getOutputStream().write(("9999" + "x".repeat(8188)).getBytes(StandardCharsets.US_ASCII));
            assertEquals(-1, s.getInputStream().read());
        }
        // Only the 0200 exchange is expected in the captured output; the 0800 and 0810 network
        // messages must not be printed.
        assertTrue(printed.toString().contains("[0200]"));
        assertFalse(printed.toString().contains("[0800]"));
        assertFalse(printed.toString().contains("[0810]"));
    }

    @Test(timeout = 30000)
    public void listenerThatCannotStartReturns() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            // The port stays bound by taken while startServer runs, so the call has to give up and
            // return; the unknown codex id below must likewise return.
            ServerManager.startServer(taken.getLocalPort(), "iso-8583-finnet");
        }
        ServerManager.startServer(freePort(), "iso-8583-unknown");
    }
}
