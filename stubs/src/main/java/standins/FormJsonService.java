// Part of the stand-ins for outside web services in this folder (geocoder, GeoEnrichment, portal with
// analysis server), written for this project: the HTTP server they share.
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Plumbing of the web-service stand-ins in this folder: an HTTP server on a free
 * local port that reads the form-encoded POST body that the project's request client sends and
 * answers with JSON.
 */
public abstract class FormJsonService implements AutoCloseable {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;

    protected FormJsonService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The service's root URL, e.g. http://localhost:PORT/arcgis/rest/services/X */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Answers one request: the path below the server root and the decoded form parameters. A text
     * answer is sent as a page, any other as JSON.
     */
    protected abstract Object answer(String path, Map<String, String> params) throws IOException;

    protected static JsonNode json(String text) throws IOException {
        return MAPPER.readTree(text == null ? "null" : text);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String form : new String[] {body, query}) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] response;
        String type = "application/json";
        try {
            Object answer = answer(exchange.getRequestURI().getPath(), params);
            if (answer instanceof String) {
                type = "text/html";
                response = ((String) answer).getBytes(StandardCharsets.UTF_8);
            } else {
                response = MAPPER.writeValueAsBytes(answer);
            }
        } catch (RuntimeException | IOException e) {
            response = MAPPER.writeValueAsBytes(Map.of("error", Map.of("code", 400, "message", String.valueOf(e.getMessage()))));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
