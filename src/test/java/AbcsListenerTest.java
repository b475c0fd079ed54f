/*
 * Runs an "abcs" listener through ServerManager.startServer on a free port in a daemon thread and
 * connects with the retrying helper from IsoClientHandlerTest. It then checks that each
 * fixed-length request HEADER gets the fixed ANSWER exactly once. The first request arrives in two
 * writes, so the listener has to wait for the whole request; the second arrives whole on the same
 * connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AbcsListenerTest {

    // The handler's fixed answer. Its header (the DSP header, then the IC fields) serves as the
    // request too.
    static final String HEADER = "*SOKI               29001402133490200*DSPABCS      *AXIS     DQAXISIN  "
            + "00    /-------0000000000000000000002F09001F4040C3D4D5E2C2D9F0F0F0F1EXAMPLEVENDORLTD0021"
            + "4766932509161528230525            010107200014   70000003  " + " ".repeat(32)
            + "98*SOKRDQICRTEDC 10.126.205.18  05540DQAXISIN  0152823T99970*EOM";
    static final String ANSWER = HEADER + "7200014" + "1436630" + "54" + "000" + "F1" + "ATM"
            + "NASABAH S055848     " + "16556354489" + "165563544.89" + "165563544.89" + "F9 E0 F4"
            + "EXAMPLEVENDORLTD.0000000021" + "000";

    /**
     * Blocks until exactly ANSWER.length() bytes arrive, so a short answer makes readFully throw
     * EOFException at end of stream or makes the test time out.
     */
    static String read(DataInputStream in) throws Exception {
        byte[] b = new byte[ANSWER.length()];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII);
    }

    @Test(timeout = 30000)
    public void answersEachRequestOnce() throws Exception {
        int port = IsoClientHandlerTest.freePort();
        Thread t = new Thread(() -> ServerManager.startServer(port, "abcs"));
        t.setDaemon(true);
        t.start();
        try (Socket s = IsoClientHandlerTest.connect(port)) {
            OutputStream os = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] req = HEADER.getBytes(StandardCharsets.US_ASCII);
            // The first 100 bytes go alone, and the 200 ms pause lets them reach the listener
            // before the rest.
            os.write(req, 0, 100);
            os.flush();
            Thread.sleep(200);
            os.write(req, 100, req.length - 100);
            assertEquals(ANSWER, read(in));
            os.write(req);
            assertEquals(ANSWER, read(in));
            // With both answers read, any further byte within 500 ms makes read() return and the
            // test fail; the timeout exception is the passing outcome.
            s.setSoTimeout(500);
            try {
                fail("more than one answer per request: " + in.read());
            } catch (SocketTimeoutException expected) {
            }
        }
    }
}
