/*
 * Runs a JDK HTTP server with one context on "/", so every path reaches the same handler. A POST
 * body is parsed as a JSON object, the path names the client, and ResponseBuilder's answer is sent
 * back as JSON with status 200. Other methods get 405, and any exception while parsing or building
 * gives 400 with its message. A failure to bind or start is only logged, so start returns normally
 * either way.
 */
import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpServer;

/**
 * POST /{clientName} with a JSON object of request fields answers with the JSON of the answer
 * that ResponseBuilder builds for that client.
 */
public class RestApiServer {
    private static final Logger log = Logger.getLogger(RestApiServer.class);

    public static void start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", exchange -> {
                int status;
                String body;
                try {
                    if (!"POST".equals(exchange.getRequestMethod())) {
                        status = 405;
                        body = JsonOutput.toJson(Map.of("error", "POST only"));
                    } else {
                        // The leading slash is dropped, so "/atm" gives client "atm" and a bare
                        // "/" gives an empty name.
                        String clientName = exchange.getRequestURI().getPath().substring(1);
                        // A JSON array or scalar fails this cast, and the ClassCastException falls
                        // into the 400 branch.
                        @SuppressWarnings("unchecked")
                        Map<String, Object> request = (Map<String, Object>) new JsonSlurper().parse(exchange.getRequestBody(), "UTF-8");
                        status = 200;
                        body = JsonOutput.toJson(ResponseBuilder.createIsoResponse(request, clientName));
                    }
                } catch (Exception ex) {
                    log.warn("[restapi-" + port + "] " + ex.getMessage(), ex);
                    status = 400;
                    // String.valueOf turns a null message into "null", since Map.of rejects null
                    // values.
                    body = JsonOutput.toJson(Map.of("error", String.valueOf(ex.getMessage())));
                }
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count, so the header
                // matches what is written.
                exchange.sendResponseHeaders(status, b.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(b);
                }
            });
            server.start();
            System.out.println("REST API listening on 0.0.0.0:" + port);
        } catch (Exception e) {
            log.error("[restapi-" + port + "] Error starting server", e);
        }
    }
}
