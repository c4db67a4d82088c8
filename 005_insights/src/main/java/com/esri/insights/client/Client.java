package com.esri.insights.client;

import com.esri.insights.utils.Request;
import com.esri.insights.utils.RequestSigner;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Client sends GET and POST requests to a service end point.
 */
public class Client {

  private boolean trusted = false;
  public ServiceEndPoint url;

  /**
   * trusted is read only here. Reassigning the public url later keeps the original endpoint's SSL
   * setting.
   */
  public Client(ServiceEndPoint url) {
    this.trusted = url.isIgnoreSSL();
    this.url = url;
  }

  protected Optional<String> getToken() {
    String token = url.getToken();
    if (token != null) {
      return Optional.of(token);
    }
    return Optional.empty();
  }

  protected Optional<String> getReferrer() {
    String referer = url.getReferer();
    if (referer != null) {
      return Optional.of(referer);
    }
    return Optional.empty();
  }

  protected String getUrl() {
    return url.getPrivateUrl();
  }

  /**
   * Copies the caller's map so it is left untouched. "f" is always forced to "json", and "token"
   * is overwritten only when a token exists. For example, {where: "1=1"} with token t gives
   * {where: "1=1", token: t, f: json}.
   */
  private Map<String, String> getUpdatedParams(Map<String, ? extends Object> params) {
    Map<String, Object> map;
    if (params != null) {
      map = new HashMap<>(params);
    } else {
      map = new HashMap<>();
    }

    getToken().ifPresent(s -> map.put("token", s));
    map.put("f", "json");

    return stringifyData(map);
  }

  /**
   * Starts from a copy of the endpoint headers. A configured referrer replaces any Referer header
   * already there.
   */
  private Map<String, String> getHeaders() {
    Map<String, String> map;
    if (url.getHeaders() != null) {
      map = new HashMap<>(url.getHeaders());
    } else {
      map = new HashMap<>();
    }

    getReferrer().ifPresent(s -> {
      String s1 = map.put("Referer", s);
    });

    return map;
  }

  /**
   * Perform a GET request on this service end point and parse the response
   * into a default JsonResponse object.
   *
   * @param path The path to query
   * @return JSON Response Object
   */
  public Request.JsonResponse get(String path) {
    return get(path, null, Request.JsonResponse.class);
  }

  /**
   * Perform a GET request on this service end point and parse the response
   * into a default JsonResponse object.
   *
   * @param path       The path to query
   * @param parameters Optional request parameters
   * @return JSON Response Object
   */
  public Request.JsonResponse get(String path, Map<String, ? extends Object> parameters) {
    return get(path, parameters, Request.JsonResponse.class);
  }

  /**
   * Perform a GET request on this service end point and parse the response
   * into a given response subclass.
   *
   * @param <T>           A class which implements Response
   * @param path          The path to query
   * @param responseClass The response class
   * @return A response of the given subclass.
   */
  public <T extends Request.Response> T get(String path, Class<T> responseClass) {
    return get(path, null, responseClass);
  }

  /**
   * Perform a POST request on this service end point and parse the response
   * into a default JsonResponse object.
   *
   * @param path The path to query
   * @return JSON Response Object
   */
  public Request.JsonResponse post(String path) {
    return post(path, null, Request.JsonResponse.class);
  }

  /**
   * Perform a POST request on this service end point and parse the response
   * into a default JsonResponse object.
   *
   * @param path       The path to query
   * @param parameters Optional request parameters
   * @return JSON Response Object
   */
  public Request.JsonResponse post(String path, Map<String, ? extends Object> parameters) {
    return post(path, parameters, Request.JsonResponse.class);
  }

  /**
   * Perform a GET request on this service end point and parse the response
   * into a given response subclass.
   *
   * @param path          The path to query
   * @param params        The parameters for the request
   * @param responseClass The response class
   * @return A response of the given subclass.
   */
  public <T extends Request.Response> T get(String path, Map<String, ? extends Object> params, Class<T> responseClass) {
    String url = getRequestUrl(path);
    return getUrl(url, params, responseClass);
  }

  /**
   * Perform a POST request on this service end point and parse the response
   * into a given response subclass.
   *
   * @param path          The path to query
   * @param params        The parameters for the request
   * @param responseClass The response class
   * @return A response of the given subclass.
   */
  public <T extends Request.Response> T post(String path, Map<String, ? extends Object> params, Class<T> responseClass) {
    String url = getRequestUrl(path);
    return postUrl(url, params, responseClass);
  }

  /**
   * Perform a GET request on this service end point and parse the response
   * into a given response subclass.
   *
   * @param url           The complete request url
   * @param params        The parameters for the request
   * @param responseClass The response class
   * @return A response of the given subclass.
   */
  private <T extends Request.Response> T getUrl(String url, Map<String, ? extends Object> params, Class<T> responseClass) {
    // With forcePost, every GET goes through the POST path, including POST signing.
    if (this.url.isForcePost()) {
      return postUrl(url, params, responseClass);
    }

    // Parameters are finalised before signing, so the signature covers the token and f=json.
    Map<String, String> updatedParams = getUpdatedParams(params);
    Map<String, String> headers = getHeaders();
    if (this.url.getRequestSigner() != null) {
      // For GET the parameters go in the query argument and the body argument is null. POST does
      // the reverse.
      updatedParams = this.url.getRequestSigner().appendSignature(RequestSigner.HttpMethod.GET, url, updatedParams, null);
    }
    return Request.get(url, responseClass, updatedParams, headers, trusted);
  }

  /**
   * Perform a POST request on this service end point and parse the response
   * into a given response subclass.
   *
   * @param url           The complete request url
   * @param params        The parameters for the request
   * @param responseClass The response class
   * @return A response of the given subclass.
   */
  private <T extends Request.Response> T postUrl(String url, Map<String, ? extends Object> params, Class<T> responseClass) {
    Map<String, String> updatedParams = getUpdatedParams(params);
    Map<String, String> headers = getHeaders();

    if (this.url.getRequestSigner() != null) {
      updatedParams = this.url.getRequestSigner().appendSignature(RequestSigner.HttpMethod.POST, url, null, updatedParams);
    }
    return Request.post(url, responseClass, updatedParams, headers, trusted);
  }

  /**
   * Removes at most one trailing slash, then appends path unchanged. "svc/" + "/info" gives
   * "svc/info", but "svc" + "info" gives "svcinfo".
   */
  private String getRequestUrl(String path) {
    String url = getUrl();
    url = url.replaceAll("/$", ""); //Strip trailing /
    return url + path;
  }

  /**
   * Prepares the given parameters for use in a POST or GET request.
   *
   * @param map The object to transform into String representations
   * @return The proper String to String map to use for requests.
   */
  public static Map<String, String> stringifyData(Map<String, ? extends Object> map) {
    if (map != null) {
      // Stringify
      ObjectMapper mapper = new ObjectMapper();
      // Omits null properties inside objects that are serialised to JSON.
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      return map.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, e -> {
        Object val = e.getValue();
        if (val instanceof String) {
          return (String) val;
        } else if (val.getClass().isEnum()) {
          return val.toString();
        } else {
          try {
            return mapper.writeValueAsString(val);
          } catch (JsonProcessingException ex) {
            // Unchecked, so that it can be thrown from inside the lambda.
            throw new RuntimeException(ex);
          }
        }
      }));
    }
    return null;
  }
}
