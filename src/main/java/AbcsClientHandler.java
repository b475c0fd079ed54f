/*
 * Answers each request decoded from a client socket with one fixed response. handle reads bytes
 * into a buffer and asks requestCodex to decode a request from them. When decoding succeeds, it
 * fills a map with constant fields, has responseCodex encode the map and writes the bytes back.
 * The loop runs until the client's stream ends, and both streams are closed on exit.
 */
import id.co.zenlabex.config.Util;
import id.co.zenlabex.mbplugin.codex.Codex;
import id.co.zenlabex.mbplugin.codex.CodexContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AbcsClientHandler {

    private static final Logger log = Logger.getLogger(AbcsClientHandler.class);

    /**
     * serverName only labels log lines. The socket is served on the caller's thread, and any read,
     * decode, encode or write exception propagates to the caller.
     */
    public static void handle(final Socket sock, final String serverName, final Codex requestCodex, final Codex responseCodex) throws Exception {
        try (InputStream is = sock.getInputStream(); 
                OutputStream os = sock.getOutputStream();
                ) {
            // A request that does not decode within a full 8192-byte buffer ends the loop:
            // remaining drops to 0, so read returns 0 and the condition fails.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(8192);
            int bytesRead;
            while ((bytesRead = is.read(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining())) > 0) {
                // Reading straight into the array bypasses the buffer, so the position is advanced
                // by hand before flip. For example, 10 kept bytes plus 30 read gives position 40,
                // then flip gives limit 40 and position 0.
                byteBuffer.position(byteBuffer.position() + bytesRead);
                byteBuffer.flip();

                final HashMap<String, Object> req = new HashMap<>();
                // Only one request is decoded per read, so a second complete request already in
                // the buffer waits for the next read.
                final boolean ok = requestCodex.decode(new CodexContext(), req, byteBuffer);
                if (ok) {
                    log.info("[" + serverName + "] DECODED REQUEST: " + Util.dumpBean(req));
                    // Every value below is a constant and nothing from req is copied, so each
                    // decoded request gets the same field values back.
                    final Map<String, Object> resp = new HashMap<>();
                    
                    resp.put("dspHeaderType", "*SOKI"); 
                    resp.put("dspDeviceName", "               ");
                    resp.put("dspSocketNumber", "2");
                    resp.put("dspPortNumber", "9001"); 
                    resp.put("dspFiller1", "40");
                    resp.put("dspHeaderLength", "213");
                    resp.put("dspMessageLength", "349"); 
                    resp.put("dspVersionNumber", "0200");
                    resp.put("dspHeaderFormatId", "*DSP");
                    resp.put("dspDataFormatId", "ABCS      ");
                    resp.put("dspSourceId", "*AXIS     ");
                    resp.put("dspDestinationId", "DQAXISIN  ");

                    resp.put("dspRoutingNumber", "00    ");
                    resp.put("dspMessageStatus", "/-------");
                    resp.put("dspBankIdNumber", "00000000000");

                    resp.put("dspNode", "00");
                    resp.put("dspExchangeId", "000000002F09001F4040C3D4D5E2C2D9F0F0F0F1");
                    resp.put("dspScenarioNumber", "EXAMPLEVENDORLTD");
                    resp.put("dspTransactionCode", "0021");
                    resp.put("dspRetrievalReferenceNumber", "4766932509161528230525");
                    resp.put("dspAcquirerReferenceNumber", "            "); // 12 spaces
                    resp.put("dspTransmissionNumber", "0"); 
                    resp.put("dspNumberOfRecordsToBeLoaded", "10");
                    resp.put("dspNumberOfErrorsToBeLoaded", "10");

                    resp.put("dspUserId", "7200014   ");
                    resp.put("dspTerminalId", "70000003  ");
                    resp.put("dspSupervisorId", "          ");

                    resp.put("dspMoreRecordIndicator", " ");
                    resp.put("dspCutOffIndicator", " ");
                    resp.put("dspUserData", "                    ");

                    resp.put("ICLEN", "98");
                    resp.put("ICHEAD", "*SOKR");
                    resp.put("ICRTRQ", "DQICRTEDC ");
                    resp.put("ICDEVN", "10.126.205.18  ");
                    resp.put("ICID", "05540");
                    resp.put("ICCOMQ", "DQAXISIN  ");
                    resp.put("ICIPSF", "0");
                    resp.put("TMTIMIN", "152823");
                    resp.put("TMTXTYP", "T9997");
                    resp.put("ICRSV1", "0");
                    resp.put("ICEOM", "*EOM");

                    resp.put("tellerID", "7200014");
                    resp.put("sequenceNumber", "1436630");
                    resp.put("responseLength", "54");
                    resp.put("responseCode", "F1");
                    resp.put("responseHeader", "F1");
                    resp.put("TLXMNE", "ATM");
                    resp.put("SNAME", "NASABAH S055848     ");
                    resp.put("ACC", "16556354489");
                    resp.put("AMT1", "165563544.89");
                    resp.put("AMT2", "165563544.89");
                    resp.put("abcsResponses", "F9 E0 F4");
                    resp.put("msgCode", "EXAMPLEVENDORLTD.0000000021");
                    // overrides the "F1" set above
                    resp.put("responseCode", "000");
                    resp.put("isF2code", "000");
                    // --- ENCODE RESPONSE ---
                    CodexContext encodedResp = new CodexContext();
                    // The encoder writes into its own new context, whose bytes are then taken,
                    // written and flushed together.
                    responseCodex.encode(encodedResp, resp);
                    byte[] respBytes = encodedResp.toByteArray();
                    os.write(respBytes);
                    os.flush();
                    log.info("[" + serverName + "] SENT RESPONSE: " + Util.dump(respBytes, 0, respBytes.length));
                }
                // compact moves the bytes decode left unconsumed to the start and puts the
                // position after them, where the next read writes.
                byteBuffer.compact();
            }
        }
    }
}
