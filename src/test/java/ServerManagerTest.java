import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServerManagerTest {

    @Test(timeout = 30000)
    public void killProcessOnPortEndsItsHolder() throws Exception {
        int port = IsoClientHandlerTest.freePort();
        // The holder says when it listens, so this JVM never connects to the port; lsof would
        // list it too, and it would be killed as well.
        Process p = new ProcessBuilder("python3", "-c", "import socket,time; s=socket.socket(); s.bind(('127.0.0.1', "
                + port + ")); s.listen(); print('up', flush=True); time.sleep(60)").start();
        try {
            new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            ServerManager.killProcessOnPort(port);
            assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        } finally {
            p.destroyForcibly();
        }
    }
}
