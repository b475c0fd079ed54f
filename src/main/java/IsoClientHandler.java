import id.co.zenlabex.config.Util;
import id.co.zenlabex.mbplugin.codex.Codex;
import id.co.zenlabex.mbplugin.codex.CodexContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class IsoClientHandler {

    public static void handle(final Socket sock
            , final String serverName
            , final Codex codex) throws Exception {
        try (InputStream is = sock.getInputStream();
                OutputStream os = sock.getOutputStream();) {
            final ByteBuffer byteBuffer = ByteBuffer.allocate(8192); // Adjust buffer size as needed
            int bytesRead;
            // End of stream (-1) ends the loop, and so does a 0 read, which happens only when the
            // buffer is full of bytes that decode cannot take as a message.
            while (true) {
                bytesRead = is.read(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());
                if (bytesRead <= 0) {
                    System.out.println("[" + serverName + "] Client disconnected: " + sock.getRemoteSocketAddress());
                    break;
                }
                else if (bytesRead > 0) {
                    // The array read bypasses the buffer, so the position is advanced by hand.
                    // flip then hands all bytes received so far to decode.
                    byteBuffer.position(byteBuffer.position() + bytesRead);
                    byteBuffer.flip();

                    Map hmResp;

                    Map m;
                    // Each whole request received so far is answered in turn. Once decode returns
                    // false, the bytes left are kept by compact for the next read.
                    while (byteBuffer.hasRemaining() && codex.decode(new CodexContext(), m = new HashMap<>(), byteBuffer)) {
                        String msgType = (String) m.get("messageType");
                        String procCode = (String) m.get("processingCode");
                        String privData = (String) m.get("reservedPrivate2");
                        String clientName = (String) m.get("!code");
                        // Optionally, handle or log the incoming data
                        if (!"0800".equals(msgType) && !"0810".equals(msgType)) {
                            System.out.println("=====" + clientName + "========");
                            System.out.println("[" + serverName + "] Received: " + Util.dumpBean(m));
                        }
                        // The client name comes from the decoded "!code" entry and selects how the
                        // response is built.
                        hmResp = ResponseBuilder.createIsoResponse(m, clientName);
                        // Send response back to the client
                        os.write(ResponseBuilder.encodeMessage(hmResp, codex));
                        os.flush();
                        if (!"0800".equals(msgType) && !"0810".equals(msgType)) {
                            System.out.println("[" + serverName + "] Sent: " + Util.dumpBean(hmResp));
                        }
                    }

                    // Keeps any unconsumed bytes at the front of the buffer for the next read.
                    byteBuffer.compact();
                }
            }
        }
    }
}
