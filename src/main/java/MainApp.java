/*
 * Starts one socket server thread per configured port, after loading settings and setting the root
 * log level.
 */
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MainApp {
    static Logger log = Logger.getLogger(MainApp.class);

    public static void main(final String[] args) {
        final Properties config = ConfigLoader.loadConfig();
        // If log4j.LEVEL is absent, the default is INFO; log4j maps an unrecognised level name to
        // DEBUG.
        Logger.getRootLogger().setLevel(Level.toLevel(config.getProperty("log4j.LEVEL", "INFO")));

        // Each row is a port and a server name. Some names repeat on different ports, and each
        // port still gets its own thread.
        Object[][] tcpSocketServerList = { { 1100, "iso-8583-finnet" }
                , { 13072, "iso-8583-pdam-padang" }
                , { 13063, "iso-8583-pemkot-depok" }
                , { 13065, "iso-8583-pemkot-padang" }
                , { 13066, "iso-8583-pemkot-depok" }
                , { 13067, "iso-8583-bi-conn" }
                , { 13068, "iso-8583-pemko-bogor" }
                , { 13069, "iso-8583-mitracom" }
                , { 13075, "iso-8583-aj" }
                , { 13076, "iso-8583-aj" }
                , { 13040, "iso-8583-syb" }
                , { 9001, "abcs" }
        };
        for (Object[] e : tcpSocketServerList) {
            // The cast unboxes the Integer stored in the Object array.
            final int port = (int) e[0];
            final String sName = (String) e[1];
            new Thread(() -> ServerManager.startServer(port, sName), sName + "-thread").start();
        }

        // The port array is empty, so this loop starts no REST server thread.
        for (int port : new int[] { }) {
            new Thread(() -> RestApiServer.start(port), "restapi-" + port).start();
        }

    }

}
