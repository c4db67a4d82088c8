package com.esri.insights.api;

import java.util.Collection;

/**
 * Result.getType reads the ResultType annotation of each class listed here.
 */
public interface ResultTypeProvider {

    /**
     * @return the result classes to register
     */
    Collection<Class<? extends Result>> registerResultClasses();

}
