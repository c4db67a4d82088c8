/*
 * Base class for an HTTP service that routes a request by the first segment of its path to a
 * handler and turns failures into error responses. Subclasses supply every handler except
 * handleSelf, along with the Self, RequestService and ConnectorStore objects. Errors are written
 * as a JSON HttpErrorResponse body, except for the download route, which uses plain sendError.
 * handleSelf writes gzip-compressed JSON when the client accepts it.
 */
package com.esri.insights;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class InsightsService {
  private static final Logger LOG = LoggerFactory.getLogger(InsightsService.class);
  protected final HttpServletRequest request;
  protected final HttpServletResponse response;

  public InsightsService(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
  }

  /**
   * Only the first path segment is consumed here. An empty path makes pop throw
   * NoSuchElementException, and an unknown segment throws UnsupportedOperationException; both
   * reach the last catch and produce a 500 JSON body with the UNKNOWN code.
   */
  public void handle(List<String> path) throws IOException {
    boolean responseJson = true;
    try {
      Deque<String> pathParts = new LinkedList<>(path);
      String pathPart = pathParts.pop();
      switch (pathPart) {
        case "query":
          handleQuery();
          break;
        case "importPackage":
          handleImportInsightsPackage();
          break;
        case "download":
          // The flag is cleared before the handler runs, so any failure during a download is sent
          // with sendError instead of a JSON body.
          responseJson = false;
          handleDownload();
          break;
        case "upload":
          handleUpload();
          break;
        case "dataset":
          handleDataset();
          break;
        case "createPlaceholderPage":
          handlePlaceholderPage();
          break;
        case "failPackage":
          handlePackageFailure();
          break;
        case "self":
          handleSelf();
          break;
        case "canQuery":
          handleCanQuery();
          break;
        case "executeSync":
          handleExecuteSync();
          break;
        default:
          throw new UnsupportedOperationException("Unknown URL: " + pathPart);
      }
    } catch (RequestException.AuthenticationError e) {
      handleAuthenticationError(responseJson, e);
    } catch (IOException e) {
      handleIOException(e);
    } catch (InsightsException e) {
      handleInsightsException(responseJson, e);
    } catch (Exception e) {
      // responseJson is false only when the download route was chosen.
      LOG.error(e.getMessage(), e);
      if (responseJson) {
        sendResponse(new HttpErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Errors.UNKNOWN.getCode(), e.getMessage()));
      } else {
        response.sendError(500);
      }
    }
  }

  /**
   * The error's code is used as the HTTP status, and the JSON body has no separate error code.
   */
  private void handleAuthenticationError(boolean responseJson, RequestException.AuthenticationError e) throws IOException {
    if (responseJson) {
      sendResponse(new HttpErrorResponse(e.getError().getCode(), e.getError().getMessage()));
    } else {
      response.sendError(e.getError().getCode(), e.getError().getMessage());
    }
  }

  protected abstract void handleExecuteSync();

  /**
   * Status is always 500, and the body carries the exception's own error code and message.
   */
  private void handleInsightsException(boolean responseJson, InsightsException e) throws IOException {
    LOG.error(e.getMessage(), e);
    if (responseJson) {
      sendResponse(new HttpErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getError().getCode(), e.getError().getMessage()));
    } else {
      response.sendError(500, e.getError().getMessage());
    }
  }

  /**
   * The pattern matches "broken pipe" in any case anywhere in the message, for example "BROKEN
   * PIPE (Write failed)". An IOException always ends in a bare 500, whatever the route.
   */
  private void handleIOException(IOException e) throws IOException {
    // Broken pipes are logged at info level only
    if (e.getMessage() != null && e.getMessage().matches("(?i:.*broken pipe.*)")) {
      LOG.info(e.getMessage());
    } else {
      LOG.error(e.getMessage(), e);
    }

    response.sendError(500);
  }

  /**
   * A null object yields an empty body that still has the JSON content type.
   */
  protected void sendResponse(Object jsonSerializableObject) throws IOException {
    sendResponse(jsonSerializableObject != null ? JsonUtils.toJson(jsonSerializableObject) : null);
  }

  private void sendResponse(String json) throws IOException {
    response.setContentType("application/json");
    ServletOutputStream outputStream = response.getOutputStream();
    if (json != null) {
      outputStream.write(json.getBytes(StandardCharsets.UTF_8));
    }
    // The stream is closed after writing, so nothing more can be added to this response.
    outputStream.flush();
    outputStream.close();
  }

  /**
   * The test is a substring check, so "gzip, deflate" selects gzip. The Content-Encoding header is
   * set before the stream is obtained.
   */
  private OutputStream getGZIPOutputStreamIfAccepted() throws IOException {
    String encodings = request.getHeader("Accept-Encoding");
    OutputStream out;
    if (encodings != null && encodings.contains("gzip")) {
      response.setHeader("Content-Encoding", "gzip");
      out = new GZIPOutputStream(response.getOutputStream());
    } else {
      out = response.getOutputStream();
    }
    return out;
  }

  /**
   * Checked I/O failures are rethrown through InsightsException.propagate for handle to report.
   */
  private void handleSelf() {
    try {
      response.setContentType("application/json");
      OutputStream out = getGZIPOutputStreamIfAccepted();
      RestApi.toJson(getSelf(), out);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  protected abstract Self getSelf();

  protected abstract RequestService createRequestService();

  protected abstract ConnectorStore getConnectorStore(RequestService requestService);

  protected abstract void handleCanQuery();

  protected abstract void handleQuery();

  protected abstract void handlePackageFailure();

  protected abstract void handlePlaceholderPage();

  protected abstract void handleImportInsightsPackage();

  protected abstract void handleDownload() throws IOException;

  protected abstract void handleUpload();

  protected abstract void handleDataset();

  /**
   * Serialized with a single error property; the two-argument constructor leaves the code null,
   * which puts only the status and message in the error object.
   */
  static class HttpErrorResponse {
    private final HttpError error;

    HttpErrorResponse(int status, String message) {
      error = new HttpError(status, null, message);
    }

    HttpErrorResponse(int status, Integer code, String message) {
      error = new HttpError(status, code, message);
    }

    @JsonView(RestApi.Visible.class)
    public HttpError getError() {
      return error;
    }
  }
}
