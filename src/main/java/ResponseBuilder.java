import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.mbplugin.codex.Codex;
import id.co.zenlabex.mbplugin.codex.CodexContext;
import id.co.zenlabex.mbplugin.codex.UtilCodex;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the simulator's answers. An ISO-8583 answer echoes the request, with the response
 * message type and an approval, plus the fields that config.xml's param-map gives the client.
 */
public class ResponseBuilder {

    /**
     * messageType's third digit is raised by one (0200 gives 0210, 0800 gives 0810). Then each
     * param-map entry whose group is clientName sets its name to its value over the request.
     */
    public static Map<String, Object> createIsoResponse(Map<String, Object> request, String clientName) throws Exception {
        Map<String, Object> resp = new HashMap<>(request);
        String msgType = (String) request.get("messageType");
        if (msgType != null && msgType.length() == 4) {
            resp.put("messageType", msgType.substring(0, 2) + (char) (msgType.charAt(2) + 1) + msgType.substring(3));
        }
        resp.put("responseCode", "00");

        Config config = ConfigFactory.getConfig(null, "file://config.xml");
        Map<String, ?> params = UtilCodex.getParamMap(config, null).get(clientName);
        if (params != null) {
            for (String name : params.keySet()) {
                resp.put(name, UtilCodex.getParamValue(config, null, clientName, name, null, request, null, null, null, 0, 0));
            }
        }
        return resp;
    }

    public static byte[] encodeMessage(Map<String, Object> msg, Codex codex) throws Exception {
        CodexContext ctx = new CodexContext();
        codex.encode(ctx, msg);
        return ctx.toByteArray();
    }
}
