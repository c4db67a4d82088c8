package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.CancellationServiceFactory;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestFormat;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.metrics.ServerTiming;
import com.esri.insights.api.metrics.ServerTimingHeaderUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

///// This HTTP Utility Class will encapsulate All Response management for
///// Responses that can or can not be cancelled based on request headers.
public final class HttpServletResponseUtils {

  private static final Logger LOG = LoggerFactory.getLogger(HttpServletResponseUtils.class);

  private static final int GZIP_BUFFER_SIZE = 8 * 1024;

  private HttpServletResponseUtils() {
    throw new IllegalStateException("utility class");
  }

  /**
   * The JSON path writes failures into the body as an error object. MessagePack action failures
   * are not caught here and propagate.
   */
  public static void nonCancellableResponse(HttpServletRequest request, HttpServletResponse response, RequestFormat format, Consumer<OutputStream> action) {
    setContentType(response, format);
    // Try-with-resources closes the stream, which for gzip also writes the trailer.
    try (OutputStream out = getOutputStream(request, response)) {
      if (format == RequestFormat.MESSAGE_PACK) {
        action.accept(out);
      } else {
        createNonCancellableJsonResponse(action, out);
      }
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  public static void cancellableResponse(HttpServletRequest request, HttpServletResponse response, RequestFormat format, BiConsumer<OutputStream, CancellationServiceFactory> action) {
    cancellableResponse(request, response, null, format, action);
  }

  public static void cancellableResponse(HttpServletRequest request, HttpServletResponse response, @Nullable ServerTiming serverTiming, RequestFormat format, BiConsumer<OutputStream, CancellationServiceFactory> action) {
    setContentType(response, format);
    try (OutputStream out = getOutputStream(request, response)) {
      if (format == RequestFormat.MESSAGE_PACK) {
        // MessagePack responses are never cancellable, whatever the request headers say.
        action.accept(out, id -> CancellationService.noop());
      } else if (format == RequestFormat.PBF) {
        createCancellableProtoBuffResponse(action, out);
      } else {
        // JSON response
        if (noCancel(request)) {
          // cancellation is disabled
          OutputStream os = serverTiming == null ? out : new FilterOutputStream(out) {
            private boolean headerWritten;

            @Override
            public void write(int b) throws IOException {
              if (!headerWritten) {
                ServerTimingHeaderUtil.writeHeader(serverTiming, response, "total");
                headerWritten = true;
              }
              super.write(b);
            }
          };
          action.accept(os, id -> CancellationService.noop());
        } else {
          // cancellation is enabled
          if (serverTiming != null) {
            // the timing header is written before any byte of the body
            ServerTimingHeaderUtil.writeHeader(serverTiming, response, "before-first-byte");
          }
          createCancellableJsonResponse(action, out);
        }
      }
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  ///// These methods should be private as inner methods of this Utility which is dependent on HttpRequest

  private static void createCancellableProtoBuffResponse(BiConsumer<OutputStream, CancellationServiceFactory> action, OutputStream out) {
    //// By default we are sending  a '1A 00' – usually meaning the beginning of the field#3 with length zero
    try (CancellationServiceManager.ConnectionMonitor monitor = CancellationServiceManager.INSTANCE
      .monitorToPollOutputStream(out, new byte[] {26, 0})) {
      // The wrapper stops polling on the first write, so poll bytes never interleave with the
      // body.
      OutputStreamWrapper outputStreamWrapper = new OutputStreamWrapper(out, monitor);
      try {
        action.accept(outputStreamWrapper, id -> monitor);
      } catch (Exception e) {
        // A cancelled request gets no body. Other protobuf failures are rethrown to the caller.
        if (e instanceof CancellationService.OperationCancelledException) {
          LOG.trace("Request cancelled");
          return;
        }
        throw InsightsException.propagate(e);
      }
    }
  }

  private static void createCancellableJsonResponse(BiConsumer<OutputStream, CancellationServiceFactory> action, OutputStream out) {
    //// by default we are sending whitespace to check if connction is still open.
    try (CancellationServiceManager.ConnectionMonitor monitor = CancellationServiceManager.INSTANCE.monitorToPollOutputStream(out, new byte[] {' '})) {
      OutputStreamWrapper outputStreamWrapper = new OutputStreamWrapper(out, monitor);
      try { //// Action will complete executing here with cancellation support .
        action.accept(outputStreamWrapper, id -> monitor);
      } catch (Exception e) { //// Action Execution is errored out
        handleJsonResponseException(e, outputStreamWrapper);
      }
      //// Complete with respones or exception catched and connection polling is removed .
    }
  }

  ///// These methods should be private as inner methods of this Utility

  private static void createNonCancellableJsonResponse(Consumer<OutputStream> action, OutputStream out) {
    try { //// Action will complete executing here .
      action.accept(out);
    } catch (Exception e) { //// Action Execution is errored out
      handleJsonResponseException(e, out);
    }
    //// Complete with respones or exception catched .
  }

  private static void handleJsonResponseException(Exception ex, OutputStream outputStream) {
    try {
      // The exception is rethrown only to dispatch on its type. Catch order decides which body is
      // written, so specific types must stay above InsightsException and Exception.
      throw ex;
    } catch (RequestException.AuthenticationError e) {
      //noinspection ThrowableNotThrown
      RestApi.toJsonSilent(new Json().putObject("error", e.getError()).toJsonNode(), outputStream);
    } catch (CancellationService.OperationCancelledException e) {
      // A cancelled request gets no body.
      LOG.trace("Request cancelled");
    } catch (InsightsException e) {
      //noinspection ThrowableNotThrown
      LOG.error("Request failed", e);
      RestApi.toJsonSilent(new InsightsService.HttpErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getError()), outputStream);
    } catch (Exception e) {
      LOG.error("Request failed", e);
      // The message may be null. It is passed as is.
      RestApi.toJsonSilent(new InsightsService.HttpErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, e.getMessage()), outputStream);
    }
  }


  /**
   * Any other format, including null, throws before the response stream is opened.
   */
  private static void setContentType(HttpServletResponse response, RequestFormat format) {
    if (format == RequestFormat.MESSAGE_PACK) {
      response.setContentType("application/x-msgpack");
    } else if (format == RequestFormat.JSON) {
      response.setContentType("application/json;charset=utf-8");
    } else if (format == RequestFormat.PBF) {
      response.setContentType("application/x-protobuf");
    } else { //// When new request format is implemented , format should support and handled here
      throw new IllegalArgumentException("Invalid format: " + format);
    }
  }

  private static OutputStream getOutputStream(HttpServletRequest request, HttpServletResponse response) throws IOException {

    String encodings = request.getHeader("Accept-Encoding");
    // This is a substring match, so a header like "deflate, gzip" selects gzip.
    if (encodings != null && encodings.contains("gzip")) {
      response.setHeader("Content-Encoding", "gzip");
      // syncFlush is true so that flush() pushes compressed bytes out. Without it, poll bytes
      // could sit in the compressor.
      return new GZIPOutputStream(response.getOutputStream(), GZIP_BUFFER_SIZE, true);
    } else {
      return response.getOutputStream();
    }
  }

  public static void sendResponseJson(HttpServletRequest request, HttpServletResponse response, Object jsonSerializableObject) {
    sendResponseJson(request, response, jsonSerializableObject, null, null);
  }

  /**
   * Headers are set before the stream opens because they must precede the body. An IOException
   * while writing is only logged at trace and never rethrown.
   */
  public static void sendResponseJson(HttpServletRequest request, HttpServletResponse response, Object jsonOrSerializableObject, @Nullable String cacheControl, @Nullable ServerTiming serverTiming) {
    setContentType(response, RequestFormat.JSON);
    if (cacheControl != null) {
      response.setHeader("Cache-Control", cacheControl);
    }
    if (serverTiming != null) {
      ServerTimingHeaderUtil.writeHeader(serverTiming, response, "total");
    }
    try (OutputStream out = getOutputStream(request, response)) {
      // Strings are sent verbatim as UTF-8, with no validation or serialization.
      if (jsonOrSerializableObject instanceof String) {
        // the string must already be in JSON format
        out.write(((String) jsonOrSerializableObject).getBytes(StandardCharsets.UTF_8));
      } else {
        RestApi.toJson(jsonOrSerializableObject, out);
      }
    } catch (IOException e) {
      LOG.trace("Writing JSON failed: {}", e.getMessage());
    }
  }

  //// Requests without a true X-Insights-No-Cancel header are cancellable.
  private static boolean noCancel(HttpServletRequest request) {
    // Only "true" (any case) disables cancellation. A missing header or any other value keeps it
    // enabled.
    return Boolean.parseBoolean(request.getHeader("X-Insights-No-Cancel"));
  }

  /**
   * Wrapper to intercept and kill connection monitoring when data start served .
   */
  private static class OutputStreamWrapper extends OutputStream {
    private final CancellationServiceManager.ConnectionMonitor connectionMonitor;
    private final OutputStream out;
    boolean firstWrite = true;

    OutputStreamWrapper(OutputStream out, CancellationServiceManager.ConnectionMonitor connectionMonitor) {
      this.out = out;
      this.connectionMonitor = connectionMonitor;
    }

    /**
     * The monitor is stopped at most once per wrapper. Flush and close also stop it, so polling
     * ends even when the body is empty.
     */
    private void cancelMonitor() {
      if (firstWrite) {
        connectionMonitor.stopCancellationService();
        firstWrite = false;
      }
    }

    @Override
    public void write(int b) throws IOException {
      cancelMonitor();
      out.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
      cancelMonitor();
      out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      cancelMonitor();
      out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
      cancelMonitor();
      out.close();
    }

    @Override
    public void flush() throws IOException {
      cancelMonitor();
      out.flush();
    }
  }

}
