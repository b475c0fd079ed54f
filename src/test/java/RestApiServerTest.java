/*
 * Starts RestApiServer on a free port and posts a JSON request to the finnet path. It checks that
 * the JSON answer carries message type 0210, response code 00, the echoed retrieval reference
 * number and the reservedPrivate3 value built from it.
 */
import static org.junit.Assert.assertEquals;

import groovy.json.JsonSlurper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class RestApiServerTest {

    @Test(timeout = 30000)
    public void answersRequestFieldsAsJson() throws Exception {
        int port = IsoClientHandlerTest.freePort();
        RestApiServer.start(port);
        // The connection is made right after start returns, with no retry, so the server must
        // already be listening by then.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/finnet").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write("{\"messageType\":\"0200\",\"retrievalReferenceNumber\":\"123456789012\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        Map<?, ?> m = (Map<?, ?>) new JsonSlurper().parse(c.getInputStream(), "UTF-8");
        assertEquals("0210", m.get("messageType"));
        assertEquals("00", m.get("responseCode"));
        assertEquals("123456789012", m.get("retrievalReferenceNumber"));
        assertEquals("FINNET 123456789012", m.get("reservedPrivate3"));
    }
}
