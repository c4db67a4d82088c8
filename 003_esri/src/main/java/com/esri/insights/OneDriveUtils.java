/*
 * Downloads a file from a URL into a temporary file, accepting only HTTP(S) hosts that resolve to
 * SharePoint/OneDrive addresses. Redirects are followed by hand so that every hop passes
 * openCheckedConnection's checks. The body is then copied up to a byte limit.
 */
package com.esri.insights;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class OneDriveUtils {

  private static final Logger LOG = LoggerFactory.getLogger(OneDriveUtils.class);

  private OneDriveUtils() {
  }

  /**
   * Saves a file from a url into a temporary file
   *
   * @param fileUrl the url
   * @param limit   the maximum size of the file
   * @return the downloaded file
   */
  public static File saveFileFromUrl(String fileUrl, long limit) {

    try {
      URL url = new URL(fileUrl);
      HttpURLConnection connection = openCheckedConnection(url);
      // The hop limit comes from the standard http.maxRedirects system property and defaults to
      // 20.
      int maxRedirects = Integer.getInteger("http.maxRedirects", 20);
      int redirects = 0;
      while (isRedirect(connection.getResponseCode())) {
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // A redirect without a Location header, or one past the limit, ends the download; with the
        // default, the 21st redirect fails.
        if (location == null || ++redirects > maxRedirects) {
          throw new IllegalStateException("Unsupported file URL");
        }
        // Resolves a relative Location value against the current URL.
        url = new URL(url, location);
        connection = openCheckedConnection(url);
      }

      File tmpFile = File.createTempFile("insights_upload_url_", null);
      try (ReadableByteChannel readableByteChannel = Channels.newChannel(connection.getInputStream());
           FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
           FileChannel channel = fileOutputStream.getChannel()) {

        // At most limit bytes are copied, and reaching the limit counts as too large: with a limit
        // of 100, a 100-byte file is rejected.
        long transferedBytes = channel.transferFrom(readableByteChannel, 0, limit);
        if (transferedBytes >= limit) {
          throw Errors.UPLOAD_SIZE_LIMIT_EXCEEDED.exception("actual", String.valueOf(transferedBytes), "limit", String.valueOf(limit));
        }
        return tmpFile;
      } catch (Exception e) {
        // Any failure while copying deletes the partial temp file before rethrowing.
        tmpFile.delete();
        throw e;
      }
    } catch (Exception e) {
      throw InsightsException.propagate(e);
    }
  }

  private static HttpURLConnection openCheckedConnection(URL url) throws IOException {
    // The host is resolved once here so the address checks below work on that address.
    InetAddress inetAddress = InetAddress.getByName(url.getHost());
    // Rejects protocols not starting with "http" and wildcard, loopback and link-local addresses
    // before consulting the endpoint list.
    if (!url.getProtocol().startsWith("http") ||
        inetAddress.isAnyLocalAddress() ||
        inetAddress.isLoopbackAddress() ||
        inetAddress.isLinkLocalAddress()) {
      throw new IllegalStateException("Unsupported file URL");
    }
    if (!new OneDriveEndpointValidator().isAllowed(inetAddress)) {
      LOG.info("Blocked OneDrive/Sharepoint URL:  {}[{}]", inetAddress.getHostName(), inetAddress.getHostAddress());
      throw new IllegalStateException("Not a valid OneDrive/Sharepoint URL");
    }
    URLConnection connection = url.openConnection();
    if (!(connection instanceof HttpURLConnection)) {
      throw new IllegalStateException("Unsupported file URL");
    }
    HttpURLConnection httpConnection = (HttpURLConnection) connection;
    // Redirects are turned off so the caller sees each one and checks the next hop itself.
    httpConnection.setInstanceFollowRedirects(false);
    return httpConnection;
  }

  private static boolean isRedirect(int status) {
    // These are the HTTP redirect statuses 301, 302, 303, 307 and 308.
    return status == HttpURLConnection.HTTP_MOVED_PERM
        || status == HttpURLConnection.HTTP_MOVED_TEMP
        || status == HttpURLConnection.HTTP_SEE_OTHER
        || status == 307
        || status == 308;
  }
}
