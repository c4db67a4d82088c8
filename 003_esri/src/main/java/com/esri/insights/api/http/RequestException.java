/*
 * Reports a failed HTTP call as a checked exception carrying a status code, an optional subcode
 * and detail strings, all set through Builder. The nested AuthenticationError turns the token and
 * access-denied codes into InsightsException-based errors with fixed messages.
 */
package com.esri.insights.api.http;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.utils.ListUtils;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class RequestException extends Exception {

  /**
   * AuthenticationError.create checks 498, 499 and 403. The two timeout codes are only named here.
   */
  public static final int TOKEN_INVALID = 498;
  public static final int TOKEN_REQUIRED = 499;
  public static final int ACCESS_DENIED = 403;
  public static final int SOCKET_TIMEOUT = 408;
  public static final int GATEWAY_TIMEOUT = 504;

  private final int code;
  private final Collection<String> details;
  private final Integer subcode;

  private RequestException(Builder builder) {
    super(builder.message);
    this.code = builder.code;
    // Stays null when withDetails was never called, and getDetails hands whatever is stored to
    // ListUtils.newList.
    this.details = builder.details;
    this.subcode = builder.subcode;
  }

  public int getCode() {
    return code;
  }

  public List<String> getDetails() {
    return ListUtils.newList(details);
  }

  public Integer getSubcode() {
    return subcode;
  }

  public static final class Builder {

    private final int code;
    private Collection<String> details;
    private Integer subcode;
    private String message;

    /**
     * The code is the only required value; the message passed to Exception is null unless
     * withMessage is called.
     */
    public Builder(int code) {
      this.code = code;
    }

    public Builder withDetails(Collection<String> val) {
      details = ListUtils.newList(val);
      return this;
    }

    public Builder withSubcode(Integer val) {
      subcode = val;
      return this;
    }

    public Builder withMessage(String val) {
      message = val;
      return this;
    }

    public RequestException build() {
      return new RequestException(this);
    }

  }

  public static final class AuthenticationError extends InsightsException {

    public AuthenticationError(int code, String message) {
      super(new com.esri.insights.api.Error(code, message, null));
    }

    /**
     * Returns a filled Optional only for 498, 499 and 403, e.g. create(403) gives "Access denied"
     * while create(504) gives an empty Optional.
     */
    public static Optional<AuthenticationError> create(int code) {
      Optional<AuthenticationError> error;

      if (code == TOKEN_INVALID) {
        error = Optional.of(new AuthenticationError(TOKEN_INVALID, "Invalid token"));
      } else if (code == TOKEN_REQUIRED) {
        error = Optional.of(new AuthenticationError(TOKEN_REQUIRED, "Token required"));
      } else if (code == ACCESS_DENIED) {
        error = Optional.of(new AuthenticationError(ACCESS_DENIED, "Access denied"));
      } else {
        error = Optional.empty();
      }

      return error;
    }

  }

}
