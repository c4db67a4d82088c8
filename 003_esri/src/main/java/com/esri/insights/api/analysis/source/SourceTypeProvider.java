/*
 * Implementers return the Source subclasses they contribute for registration.
 */
package com.esri.insights.api.analysis.source;

import java.util.Collection;

public interface SourceTypeProvider {

  Collection<Class<? extends Source>> registerSourceClasses();
}
