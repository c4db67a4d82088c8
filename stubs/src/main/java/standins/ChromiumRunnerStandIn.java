// Stand-in for the headless Chromium task runner (run_chromium_task, an outside renderer), written for this project.
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stands in for the executable that the task runner starts: it takes the task script URL from
 * --task-script-url= and the task's args (page item id and access token) from the JSON on its
 * stdin. It loads the task script, which lies under the web app's folder apps/ on the portal, and
 * reads the page item's data from that portal with the access token, as the script would; it
 * renders nothing. On its stdout it writes the runner's messages: started, then an error (code 1,
 * bad script URL; code 2, task execution error) when either step fails, else completed with
 * {"success":true}.
 */
public final class ChromiumRunnerStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private ChromiumRunnerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        String scriptUrl = null;
        for (String arg : args) {
            if (arg.startsWith("--task-script-url=")) {
                scriptUrl = arg.substring("--task-script-url=".length());
            }
        }
        JsonNode taskArgs = MAPPER.readTree(System.in).path("task-args");
        send(Map.of("@type", "started"));
        String script = scriptUrl == null ? null : get(scriptUrl);
        if (script == null || !scriptUrl.contains("/apps/") || isError(script)) {
            send(Map.of("@type", "error", "code", 1, "error", "cannot load the task script " + scriptUrl));
            return;
        }
        String data = get(scriptUrl.substring(0, scriptUrl.indexOf("/apps/")) + "/sharing/rest/content/items/"
                + URLEncoder.encode(taskArgs.path("itemId").asText(), StandardCharsets.UTF_8) + "/data?f=json&token="
                + URLEncoder.encode(taskArgs.path("accessToken").asText(), StandardCharsets.UTF_8));
        if (data == null || isError(data)) {
            send(Map.of("@type", "error", "code", 2, "error", "cannot read the page " + taskArgs.path("itemId").asText() + ": " + data));
            return;
        }
        send(Map.of("@type", "completed", "result", Map.of("success", true)));
    }

    /** The body of a GET of the URL, or null when it fails. */
    private static String get(String url) {
        try {
            HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? response.body() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Whether the body is a portal's JSON error. */
    private static boolean isError(String body) {
        try {
            return MAPPER.readTree(body).has("error");
        } catch (IOException e) {
            return false;
        }
    }

    private static void send(Object message) throws IOException {
        System.out.println(MAPPER.writeValueAsString(message));
        System.out.flush();
    }
}
