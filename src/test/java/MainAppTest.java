/*
 * Runs MainApp.main with no arguments and waits until the captured stdout shows a "listening" line
 * for each of twelve listeners; one codex can serve several ports, as pemkot-depok and aj do. The
 * test's 60-second timeout is the only limit on the waiting.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainAppTest {

    @Test(timeout = 60000)
    public void startsOneListenerPerEntry() throws Exception {
        String[] expected = { "iso-8583-finnet listening on 0.0.0.0:1100",
                "iso-8583-pdam-padang listening on 0.0.0.0:13072",
                "iso-8583-pemkot-depok listening on 0.0.0.0:13063",
                "iso-8583-pemkot-padang listening on 0.0.0.0:13065",
                "iso-8583-pemkot-depok listening on 0.0.0.0:13066",
                "iso-8583-bi-conn listening on 0.0.0.0:13067",
                "iso-8583-pemko-bogor listening on 0.0.0.0:13068",
                "iso-8583-mitracom listening on 0.0.0.0:13069",
                "iso-8583-aj listening on 0.0.0.0:13075",
                "iso-8583-aj listening on 0.0.0.0:13076",
                "iso-8583-syb listening on 0.0.0.0:13040",
                "abcs listening on 0.0.0.0:9001" };
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // main has to return while its listeners keep running, or the waiting loop below is
            // never reached.
            MainApp.main(new String[0]);
            for (String line : expected) {
                while (!printed.toString().contains(line)) {
                    Thread.sleep(100);
                }
            }
        } finally {
            System.setOut(out);
        }
        // Passes once the loop ends; the captured output serves as the failure message.
        assertTrue(printed.toString(), printed.toString().contains(expected[0]));
    }
}
