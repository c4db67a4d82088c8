/*
 * Static helper that marks a servlet response as a file download, with an octet-stream content
 * type and an attachment Content-Disposition header built from a UTF-8 URL-encoded file name.
 */
package com.esri.insights;

import com.esri.insights.api.InsightsException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public final class HttpResponseHeader {

  private HttpResponseHeader() {
    //Prohibit usage of the constructor
  }

  public static void setResponseFileDownload(HttpServletResponse response, String filename, DownloadFileFormat extension) {
    try {
      // Spaces become underscores before encoding, so "Sales Q1" becomes "Sales_Q1." followed by
      // the format's toString.
      String finalFileName = String.format("%s.%s", filename.replace(" ", "_"), extension.toString());
      String encodeFilename = URLEncoder.encode(finalFileName, StandardCharsets.UTF_8.name());
      // %1$s puts the same encoded name into both the plain filename and the filename* parameter.
      String contentDisposition = String.format("attachment; filename=%1$s; filename*=utf-8''%1$s", encodeFilename);
      response.setContentType("application/octet-stream");
      response.setHeader("Content-Disposition", contentDisposition);
    } catch (IOException ex) {
      throw InsightsException.propagate(ex);
    }
  }

}
