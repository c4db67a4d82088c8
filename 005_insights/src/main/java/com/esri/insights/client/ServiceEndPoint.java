/*
 * Holds, in final fields, the settings for reaching one service: a public and a private url, an
 * optional token and referer, optional extra headers, flags to skip SSL checks and to force POST,
 * and a request signer. Values are stored exactly as passed and returned by plain getters.
 */
package com.esri.insights.client;

import com.esri.insights.utils.RequestSigner;

import java.util.Map;

import javax.annotation.Nullable;

public class ServiceEndPoint {
  private final String publicUrl;
  private final String privateUrl;
  private final String token;
  private final String referer;
  private final boolean ignoreSSL;
  private final Map<String, String> headers;
  private final boolean forcePost;
  private final RequestSigner requestSigner;

  public ServiceEndPoint(String publicUrl, String privateUrl, @Nullable String token, @Nullable String referer,
                         @Nullable Map<String, String> headers, boolean ignoreSSL, boolean forcePost,
                         RequestSigner signer) {
    this.publicUrl = publicUrl;
    this.privateUrl = privateUrl;
    this.token = token;
    this.referer = referer;
    this.ignoreSSL = ignoreSSL;
    // The headers map is kept by reference, not copied, and may be null.
    this.headers = headers;
    this.forcePost = forcePost;
    requestSigner = signer;
  }

  public String getPublicUrl() {
    return publicUrl;
  }

  public String getPrivateUrl() {
    return privateUrl;
  }

  public String getToken() {
    return token;
  }

  public String getReferer() {
    return referer;
  }

  public boolean isIgnoreSSL() {
    return ignoreSSL;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public boolean isForcePost() {
    return forcePost;
  }

  public RequestSigner getRequestSigner() {
    return requestSigner;
  }
}
