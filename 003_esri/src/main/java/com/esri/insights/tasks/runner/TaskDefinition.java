/*
 * Describes one task run: script URL, ids, arguments and expected result type.
 */
package com.esri.insights.tasks.runner;

import java.net.URL;

public interface TaskDefinition<A, R> {

  URL getTaskScriptUrl();

  String getTaskId();

  String getRunId();

  A getArgs();

  Class<? extends R> getResultType();

}
