/*
 * Builds one HTTP request that expects a JSON reply, gathering parameters, headers and flags
 * through chained calls before send. send runs the optional preSend callback, builds a GET or a
 * UTF-8 form POST, switches a GET to POST when its URI is over MAX_GET_URI characters, and
 * executes it on a client from a shared pool. When cache() was called, the reply text is read from
 * and stored in a static cache shared by every instance, keyed by method, URL and parameters.
 * Whether the reply came from the cache or the network, an "error" object or a false "success"
 * flag is turned into a RequestException.
 */
package com.esri.insights.http;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RequestImpl implements Request {

    /**
     * A GET whose URI is longer than this many characters is rebuilt as a POST; e.g. a
     * 2049-character URI switches, a 2048-character one does not.
     */
    public static final int MAX_GET_URI = 2048;
    /**
     * toString cuts its text to this many characters and then appends "...".
     */
    private static final int LOG_REQUEST_CONTENT_TRIM_LENGTH = 1024;
    private static final Logger LOG = LoggerFactory.getLogger(RequestImpl.class);
    /**
     * Parameter and header names whose values toString prints as "*****"; the match is by exact,
     * case-sensitive name.
     */
    private static final Set<String> BLOCKLIST = ImmutableSet.of("serverKey", "token", "webgisServerTrustKey");
    /**
     * Holds reply JSON text for five minutes after it is written, up to 10000 entries; it is only
     * read or written for requests that called cache().
     */
    private static final Cache<String, String> CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .maximumSize(10000)
            .recordStats().build();

    private final boolean usePost;
    private final String url;
    private final Consumer<Request> preSend;
    /**
     * Values are stored already converted by stringifyData; "f" starts as "json" and a caller may
     * overwrite it.
     */
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();

    /**
     * These flags are read only when send runs, so the fluent setters must be called before send.
     */
    private boolean ignoreSSLErrors;
    private boolean sign;
    private boolean cacheResponse;

    /**
     * preSend, when non-null, gets this request before it is built, so it can still add parameters
     * or headers.
     */
    public RequestImpl(String url, boolean usePost, Consumer<Request> preSend) {
        this.url = url;
        this.usePost = usePost;
        params.put("f", "json");
        this.preSend = preSend;
    }

    /**
     * The reply body is checked for failures that come back with HTTP 200. An "error" object
     * yields its code (500 when the code is missing), subcode, message and details as text;
     * otherwise "success": false yields a bare 500. A JSON null node from an empty body has
     * neither field and passes.
     */
    private static void handleErrorResponse(JsonNode response) throws RequestException {
        if (response.has("error")) {
            final JsonNode error = response.get("error");
            final RequestException.Builder builder = new RequestException.Builder(error.at("/code").asInt(500));
            if (error.has("subcode")) {
                builder.withSubcode(error.get("subcode").asInt());
            }
            if (error.has("message")) {
                builder.withMessage(error.get("message").asText());
            }
            JsonNode details = error.at("/details");
            if (details.isArray()) {
                builder.withDetails(StreamSupport.stream(details.spliterator(), false).map(JsonNode::asText).collect(Collectors.toList()));
            }
            throw builder.build();
        } else if (response.has("success") && !response.get("success").asBoolean()) {
            throw new RequestException.Builder(500).build();
        }
    }

    /**
     * Callers drop nulls first, since getClass needs a value. Strings pass as is, enums use
     * toString, and anything else is written as JSON, e.g. a list of 1 and 2 becomes "[1,2]".
     */
    private static String stringifyData(Object val) {
        String param;
        if (val instanceof String) {
            param = (String) val;
        } else if (val.getClass().isEnum()) {
            param = val.toString();
        } else {
            param = JsonUtils.toJson(val);
        }
        return param;
    }

    private static HttpUriRequest createGetRequest(String url, Map<String, String> parameters) {
        try {
            // Escape with Guava's fragment escaper unless the URL is already escaped
            String escaped = !URLDecoder.decode(url, "UTF-8").equals(url) ? url : UrlEscapers.urlFragmentEscaper().escape(url);
            final URIBuilder uri = new URIBuilder(escaped);
            // f=json is added only when the map lacks "f"; null values are skipped.
            if (parameters == null || !parameters.containsKey("f")) {
                uri.addParameter("f", "json");
            }
            if (parameters != null) {
                parameters.forEach((param, val) -> {
                    if (val != null) {
                        uri.addParameter(param, val);
                    }
                });
            }
            return new HttpGet(uri.build());
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            throw InsightsException.propagate(e);
        }
    }

    private static HttpUriRequest createPostRequest(String url, Map<String, String> parameters) {
        try {
            // Escape with Guava's fragment escaper unless the URL is already escaped
            String escaped = !URLDecoder.decode(url, "UTF-8").equals(url) ? url : UrlEscapers.urlFragmentEscaper().escape(url);
            final List<NameValuePair> urlParameters = new ArrayList<>();
            if (parameters == null || !parameters.containsKey("f")) {
                urlParameters.add(new BasicNameValuePair("f", "json"));
            }
            if (parameters != null) {
                parameters.forEach((param, val) -> {
                    if (val != null) {
                        urlParameters.add(new BasicNameValuePair(param, val));
                    }
                });
            }
            // The parameters go in the form body, so the URI length no longer depends on them.
            HttpPost httpPost = new HttpPost(escaped);
            httpPost.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
            return httpPost;
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * A subclass can override this to supply another pool; the default is one pool shared by all
     * instances, created when PoolSingleton is first used.
     */
    protected HttpClientPool getClientPool() {
        return PoolSingleton.INSTANCE.clientPool;
    }

    /**
     * Reads the whole body as a string; a missing entity gives null, which request turns into a
     * JSON null node.
     */
    String getContent(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        return EntityUtils.toString(entity);
    }

    /**
     * Any status other than 200 is logged and thrown as IllegalStateException, not
     * RequestException. Socket timeouts become a SOCKET_TIMEOUT RequestException, SSL handshake
     * failures an Errors exception carrying the URL, and other IO failures are propagated. The
     * response is closed by try-with-resources in every case.
     */
    private JsonNode request(HttpUriRequest request, boolean ignoreSSLErrors) throws RequestException {
        CloseableHttpClient client = getClient(ignoreSSLErrors);
        HttpClientContext context = HttpClientContext.create();
        final Stopwatch stopwatch = Stopwatch.createStarted();
        try (CloseableHttpResponse response = client.execute(request, context)) {
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                LOG.error("HTTP Request [{}] failed: {}", status, toString());
                throw new IllegalStateException("Invalid response: " + status);
            }
            HttpEntity entity = response.getEntity();
            String content = getContent(entity);
            final JsonNode node;
            if (Strings.isNullOrEmpty(content)) {
                node = JsonNodeFactory.instance.nullNode();
            } else {
                node = JsonUtils.toJsonNode(content);
            }
            if (LOG.isTraceEnabled()) {
                // Logs the error message, or "success" when the reply has none.
                LOG.trace("HTTP Request [{}] took {}: {} [{}]", status, stopwatch.toString(), toString(), node.at("/error/message").asText("success"));
            }
            return node;
        } catch (SocketTimeoutException e) {
            LOG.error("HTTP Request timed out: {}", toString(), e);
            throw new RequestException.Builder(RequestException.SOCKET_TIMEOUT).withMessage(e.getMessage()).build();
        } catch (IOException e) {
            LOG.error("HTTP Request failed: {}", toString(), e);
            if (e instanceof SSLHandshakeException) {
                throw Errors.SSL_HANDSHAKE_FAILED.exception("url", getUrl());
            }
            throw InsightsException.propagate(e);
        }
    }

    private JsonNode request(String url, Map<String, String> params, Map<String, String> headers, boolean usePost, boolean ignoreSSLErrors) throws RequestException {
        // determine if POST/GET
        HttpUriRequest request = usePost ? createPostRequest(url, params) : createGetRequest(url, params);
        // if GET switch to POST if URI too long
        if (!usePost && request.getURI().toString().length() > MAX_GET_URI) {
            request = createPostRequest(url, params);
            LOG.trace("Switching GET request to POST because URI is {} characters long", request.getURI().toString().length());
        }

        // add headers
        headers.forEach(request::setHeader);
        JsonNode resp;
        // The key leaves out headers, so two requests that differ only in headers share one cache
        // entry.
        String cacheKey = createCacheKey();
        // On a hit, the stored text is parsed again into a fresh node. On a miss, the reply is
        // stored even when it holds an error object, because the error check runs afterwards;
        // replies whose request threw are never stored.
        if (cacheResponse) {
            String content = CACHE.getIfPresent(cacheKey);
            if (content != null) {
                resp = JsonUtils.toJsonNode(content);
            } else {
                resp = request(request, ignoreSSLErrors);
                CACHE.put(cacheKey, JsonUtils.toJson(resp));
            }
        } else {
            resp = request(request, ignoreSSLErrors);
        }
        // Also runs for cached replies, so a cached error reply throws again on every hit.
        handleErrorResponse(resp);
        return resp;
    }

    private CloseableHttpClient getClient(boolean ignoreSSLErrors) {
        return ignoreSSLErrors ? getClientPool().getClientIgnoreSSL() : getClientPool().getClient();
    }

    @Override
    public Request params(Map<String, Object> params) {
        // skip null params
        this.params.putAll(params.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> stringifyData(e.getValue()))));
        return this;
    }

    @Override
    public Request param(String key, Object value) {
        if (value != null) {
            params.put(key, stringifyData(value));
        }
        return this;
    }

    @Override
    public Request header(String header, String value) {
        // Passing null removes the header, e.g. ServiceClientWithToken uses this to drop
        // "referer".
        if (value != null) {
            headers.put(header, value);
        } else {
            headers.remove(header);
        }
        return this;
    }

    @Override
    public Request ignoreSSLErrors() {
        this.ignoreSSLErrors = true;
        return this;
    }

    @Override
    public Request signed() {
        // In this class the flag is only reported back through isSigned.
        this.sign = true;
        return this;
    }

    @Override
    public Request cache() {
        this.cacheResponse = true;
        return this;
    }

    @Override
    public JsonNode send() throws RequestException {
        // The callback runs on every call, so sending the same request twice runs it twice.
        if (preSend != null) {
            preSend.accept(this);
        }
        return request(url, params, headers, usePost, ignoreSSLErrors);
    }

    @Override
    public <T> T send(JsonUtils.JsonReader jsonReader) throws RequestException {
        return JsonUtils.readValue(send(), jsonReader);
    }

    @Override
    public boolean isSigned() {
        return sign;
    }

    @Override
    public String getMethod() {
        return usePost ? "POST" : "GET";
    }

    @Override
    public Map<String, String> getParams() {
        // Returns the live map, so a caller such as preSend can change what gets sent.
        return this.params;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public String toString() {
        // Used in log lines; e.g. a token parameter appears as token=*****. The "..." is appended
        // even when nothing was cut.
        Map<String, String> parameters = params.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> BLOCKLIST.contains(e.getKey()) ? "*****" : getValueNullSafe(e)));
        Map<String, String> hdrs = headers.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> BLOCKLIST.contains(e.getKey()) ? "*****" : getValueNullSafe(e)));
        final String s = String.format("%s %s Parameters: %s Headers: %s", usePost ? "POST" : "GET", url, parameters, hdrs);
        return StringUtils.substring(s, 0, LOG_REQUEST_CONTENT_TRIM_LENGTH) + "...";
    }

    private String getValueNullSafe(Map.Entry<String, String> e) {
        // Collectors.toMap rejects null values, so a null is shown as "NULL".
        return e.getValue() == null ? "NULL" : e.getValue();
    }

    private String createCacheKey() {
        // Concatenates method, URL and the params map's text, e.g. "GET", URL u and {f=json} give
        // "GETu{f=json}".
        return getMethod() + url + params;
    }


    /**
     * The enum holds one client pool for the whole JVM.
     */
    private enum PoolSingleton {
        INSTANCE;

        private final HttpClientPool clientPool = new HttpClientPool(Set.of(), false, false, false);
    }

}
