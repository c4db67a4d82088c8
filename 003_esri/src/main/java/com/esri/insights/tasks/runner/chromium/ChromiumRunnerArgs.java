/*
 * Immutable pair of browser command-line flags and stdin arguments for one task, changed only by
 * copying through the with methods; Configuration is the hook that transforms it per context.
 */
package com.esri.insights.tasks.runner.chromium;

import java.util.List;
import java.util.Objects;

public final class ChromiumRunnerArgs<A> {

  private final List<String> chromiumArgs;

  private final ChromiumStdinArgs<A> stdinArgs;

  public ChromiumRunnerArgs(List<String> chromiumArgs, ChromiumStdinArgs<A> stdinArgs) {
    // Copies the list, so later changes to the caller's list do not leak in; null elements are
    // rejected.
    this.chromiumArgs = List.copyOf(Objects.requireNonNull(chromiumArgs, "chromiumArgs"));
    this.stdinArgs = Objects.requireNonNull(stdinArgs, "stdinArgs");
  }

  public List<String> getChromiumArgs() {
    return chromiumArgs;
  }

  public ChromiumRunnerArgs<A> withChromiumArgs(List<String> chromiumArgs) {
    return new ChromiumRunnerArgs<>(chromiumArgs, stdinArgs);
  }

  public ChromiumStdinArgs<A> getStdinArgs() {
    return stdinArgs;
  }

  public ChromiumRunnerArgs<A> withStdinArgs(ChromiumStdinArgs<A> stdinArgs) {
    return new ChromiumRunnerArgs<>(chromiumArgs, stdinArgs);
  }

  @FunctionalInterface
  public interface Configuration<C> {
    static <C> Configuration<C> empty() {
      // An anonymous class is needed because a lambda cannot implement a generic method.
      return new Configuration<C>() {
        @Override
        public <T> ChromiumRunnerArgs<T> configure(C ctx, ChromiumRunnerArgs<T> args) {
          return args;
        }
      };
    }

    <A> ChromiumRunnerArgs<A> configure(C context, ChromiumRunnerArgs<A> args) throws Exception;
  }

}
