/*
 * Defines the messages a Chromium runner process sends back as JSON objects whose @type property
 * picks the subclass: error, started, client-message or completed. Auto-detection is switched off,
 * so Jackson uses only the fields and constructors annotated with JsonProperty and JsonCreator.
 * Each message reports its kind through getMsgType, which is left out of JSON, and two enums
 * translate the numeric error and sandbox codes.
 */
package com.esri.insights.tasks.runner.chromium;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

import javax.annotation.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({
  @JsonSubTypes.Type(value = ChromiumRunnerProtocolMsg.ClientError.class, name = "error"),
  @JsonSubTypes.Type(value = ChromiumRunnerProtocolMsg.Started.class, name = "started"),
  @JsonSubTypes.Type(value = ChromiumRunnerProtocolMsg.ClientMessage.class, name = "client-message"),
  @JsonSubTypes.Type(value = ChromiumRunnerProtocolMsg.Completed.class, name = "completed")
})
@JsonAutoDetect(fieldVisibility  = JsonAutoDetect.Visibility.NONE,
  setterVisibility = JsonAutoDetect.Visibility.NONE,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE,
  creatorVisibility = JsonAutoDetect.Visibility.NONE)
interface ChromiumRunnerProtocolMsg {

  @JsonIgnore
  MsgType getMsgType();

  enum MsgType {
    ERROR,
    STARTED,
    CLIENT_MESSAGE,
    COMPLETED
  }

  // Numeric error codes reported by the runner; each code equals the constant's declaration
  // position, which fromCode relies on.
  enum ErrorCode {
    UNKNOWN(0),
    BAD_SCRIPT_URL(1),
    TASK_EXECUTION_ERROR(2),
    BAD_SCRIPT_CONTENTS(3),
    TASK_ARGS_EVAL_ERROR(4),
    BAD_SANDBOX_SETUP(5);
    public final int code;
    ErrorCode(int code) {
      this.code = code;
    }

    public static ErrorCode fromCode(int code, ErrorCode defaultValue) {
      final ErrorCode[] codeToError = values();
      // Indexes values() by code, so fromCode(3, UNKNOWN) gives BAD_SCRIPT_CONTENTS, while
      // fromCode(9, UNKNOWN) or a negative code gives the default; adding or reordering constants
      // must keep codes equal to positions.
      return (code < 0) || (code >= codeToError.length) ? defaultValue : codeToError[code];
    }

    @Override
    public String toString() {
      // Formats as name and code, e.g. TASK_EXECUTION_ERROR(2).
      return String.format("%s(%d)", name(), code);
    }
  }

  // Sandbox outcomes where negative codes are errors and non-negative codes are usable setups;
  // codes are not in declaration order, so lookup scans instead of indexing.
  enum SandboxStatus {
    OK_NONE(0),
    ERROR_NOT_NONE_AND_ROOT(-1),
    ERROR_NONE_ENABLED(-2),
    OK_NAMESPACE(1),
    OK_SUID(2),
    ERROR_SUID_BINARY_CONFIG(-3),
    OK_WINDOWS(3);

    public final int code;

    SandboxStatus(int code) {
      this.code = code;
    }

    @Nullable
    public static SandboxStatus fromCode(int code) {
      // Scans all seven constants; an unknown code such as 7 yields null, which callers must
      // handle.
      for (SandboxStatus value : values()) {
        if (code == value.code) {
          return value;
        }
      }
      return null;
    }

    public boolean isError() {
      // ERROR_NONE_ENABLED(-2) is an error, OK_NONE(0) is not.
      return code < 0;
    }

    @Override
    public String toString() {
      return String.format("%s(%d)", name(), code);
    }
  }

  // Error report carrying the raw numeric code, not an ErrorCode, and message text from the JSON
  // keys code and error.
  class ClientError implements ChromiumRunnerProtocolMsg {

    @JsonProperty("code")
    final int code;

    @JsonProperty("error")
    final String errorMsg;

    @JsonCreator
    public ClientError(@JsonProperty("code") int code, @JsonProperty("error") String errorMsg) {
      this.code = code;
      this.errorMsg = errorMsg;
    }

    @Override
    public MsgType getMsgType() {
      return MsgType.ERROR;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ClientError that = (ClientError) o;
      // Compares code and message, with two null messages counting as equal.
      return code == that.code &&
        Objects.equals(errorMsg, that.errorMsg);
    }

    @Override
    public int hashCode() {
      return Objects.hash(code, errorMsg);
    }

    @Override
    public String toString() {
      return String.format("ChromiumRunnerProtocolMsg(%s, code=%d, error=%s)", getMsgType(), code, errorMsg);
    }

  }

  // Carries no data, so all instances are equal and share hash code 1, consistent with equals.
  class Started implements ChromiumRunnerProtocolMsg {
    @Override
    public MsgType getMsgType() {
      return MsgType.STARTED;
    }

    @Override
    public boolean equals(Object o) {
      return this == o || o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
      return 1;
    }

    @Override
    public String toString() {
      return String.format("ChromiumRunnerProtocolMsg(%s)", getMsgType());
    }

  }

  // Wraps an arbitrary JSON payload from the task under key msg, kept as a tree rather than mapped
  // to a type.
  class ClientMessage implements ChromiumRunnerProtocolMsg {

    @JsonProperty("msg")
    final JsonNode msg;

    @JsonCreator
    public ClientMessage(@JsonProperty("msg") JsonNode msg) {
      this.msg = msg;
    }

    @Override
    public MsgType getMsgType() {
      return MsgType.CLIENT_MESSAGE;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ClientMessage that = (ClientMessage) o;
      return Objects.equals(msg, that.msg);
    }

    @Override
    public int hashCode() {
      return Objects.hash(msg);
    }

    @Override
    public String toString() {
      return String.format("ChromiumRunnerProtocolMsg(%s, msg=%s)", getMsgType(), msg);
    }

  }

  // Final task result under key result, kept as an untyped JSON tree.
  class Completed implements ChromiumRunnerProtocolMsg {

    @JsonProperty("result")
    final JsonNode result;

    @JsonCreator
    public Completed(@JsonProperty("result") JsonNode result) {
      this.result = result;
    }

    @Override
    public MsgType getMsgType() {
      return MsgType.COMPLETED;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Completed completed = (Completed) o;
      return Objects.equals(result, completed.result);
    }

    @Override
    public int hashCode() {
      return Objects.hash(result);
    }

    @Override
    public String toString() {
      return String.format("ChromiumRunnerProtocolMsg(%s, result=%s)", getMsgType(), result);
    }

  }

}
