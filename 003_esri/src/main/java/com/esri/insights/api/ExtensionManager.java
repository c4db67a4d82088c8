/*
 * Builds one process-wide registry of extension classes when the INSTANCE constant is first
 * initialized, using ServiceLoader to find providers on the classpath. Connector factories are
 * keyed by their factory id, while tool parameter, result and source classes are keyed by the name
 * in their annotation. The add methods reject a class that lacks the annotation or repeats a name
 * by throwing IllegalStateException, and when that happens in the constructor the enum fails to
 * initialize. Lookups return the registered class or null, the getters return copies, and
 * newInstance builds a fresh, validated connector factory for each call.
 */
package com.esri.insights.api;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.api.analysis.source.SourceTypeProvider;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ExtensionManager {

    INSTANCE;

    // An instance field, set before the constructor body runs: a static one would still be null
    // while INSTANCE is built.
    private final Logger LOG = LoggerFactory.getLogger(ExtensionManager.class);
    /**
     * A LinkedHashMap keeps connector ids in the order the loader found them. A second factory
     * with the same id replaces the earlier class without any error, unlike the three
     * annotation-keyed maps below.
     */
    private final Map<String, Class<? extends ConnectorFactory>> connectorTypes = new LinkedHashMap<>();
    /**
     * Filled only through addToolParameter, so each key is unique and is the name given in the
     * ToolType annotation.
     */
    private final Map<String, Class<? extends ToolParameters>> toolParameters = new HashMap<>();
    private final Map<String, Class<? extends Result>> results = new HashMap<>();
    private final Map<String, Class<? extends Source>> sources = new HashMap<>();

    /**
     * The four loads below do not depend on each other. A provider that throws during loading
     * stops the constructor and leaves the enum unusable.
     */
    ExtensionManager() {
        final ServiceLoader<ConnectorFactory> connectorTypeServiceLoader = ServiceLoader.load(ConnectorFactory.class);
        // ServiceLoader creates an instance of each listed ConnectorFactory. Only the instance's
        // class and id are kept.
        connectorTypeServiceLoader.forEach(this::loadConnectorTypes);

        final ServiceLoader<ToolTypeProvider> toolParameterProviderServiceLoader = ServiceLoader.load(ToolTypeProvider.class);
        toolParameterProviderServiceLoader.forEach(this::loadToolParameterTypes);

        final ServiceLoader<ResultTypeProvider> resultTypeProviderServiceLoader = ServiceLoader.load(ResultTypeProvider.class);
        resultTypeProviderServiceLoader.forEach(this::loadResultTypes);

        final ServiceLoader<SourceTypeProvider> sourceTypeProviderServiceLoader = ServiceLoader.load(SourceTypeProvider.class);
        sourceTypeProviderServiceLoader.forEach(this::loadSourceTypes);

    }


    /**
     * Public, so more providers can be added after startup. A null collection is ignored. A bad
     * class throws partway through, and classes already added stay registered.
     */
    public void loadToolParameterTypes(final ToolTypeProvider toolTypeProvider) {
        final Collection<Class<? extends ToolParameters>> toolParameterTypes = toolTypeProvider.registerToolParameterClasses();
        if (toolParameterTypes != null) {
            toolParameterTypes.forEach(this::addToolParameter);
        }
    }

    public void loadResultTypes(final ResultTypeProvider resultTypeProvider) {
        final Collection<Class<? extends Result>> toolParameterTypes = resultTypeProvider.registerResultClasses();
        if (toolParameterTypes != null) {
            toolParameterTypes.forEach(this::addResult);
        }
    }


    public void loadSourceTypes(final SourceTypeProvider sourceTypeProvider) {
        final Collection<Class<? extends Source>> sourceTypes = sourceTypeProvider.registerSourceClasses();
        if (sourceTypes != null) {
            sourceTypes.forEach(this::addSource);
        }
    }


    public void loadConnectorTypes(final ConnectorFactory connectorFactory) {
        // Stores the class rather than the loaded instance, so newInstance can create a new object
        // on each call.
        connectorTypes.put(connectorFactory.getFactoryId(), connectorFactory.getClass());
    }

    private void addToolParameter(final Class<? extends ToolParameters> toolParameter) {
        final ToolType annotation = toolParameter.getAnnotation(ToolType.class);
        if (annotation != null) {
            // The duplicate check throws before insertion, so putIfAbsent never meets an existing
            // key here. For example, two classes both annotated with the same name fail on the
            // second one.
            if (toolParameters.containsKey(annotation.name())) {
                LOG.error("duplicate ToolParameter name: " + annotation.name() + " Offending class: " + toolParameter.getCanonicalName());
                throw new IllegalStateException();
            }
            toolParameters.putIfAbsent(annotation.name(), toolParameter);
        } else {
            LOG.error("ToolParameter missing ToolType annotation: " + toolParameter.getCanonicalName());
            throw new IllegalStateException();
        }
    }

    private void addResult(final Class<? extends Result> resultType) {
        final ResultType annotation = resultType.getAnnotation(ResultType.class);
        if (annotation != null) {
            if (results.containsKey(annotation.name())) {
                LOG.error("duplicate result type name: " + annotation.name());
                throw new IllegalStateException();
            }
            results.putIfAbsent(annotation.name(), resultType);
        } else {
            LOG.error("Result missing ResultType annotation: " + resultType.getCanonicalName());
            throw new IllegalStateException();
        }
    }

    private void addSource(final Class<? extends Source> sourceType) {
        final SourceType annotation = sourceType.getAnnotation(SourceType.class);
        if (annotation != null) {
            if (sources.containsKey(annotation.name())) {
                LOG.error("duplicate source type name: " + annotation.name());
                throw new IllegalStateException();
            }
            sources.putIfAbsent(annotation.name(), sourceType);
        } else {
            LOG.error("Result missing SourceType annotation: " + sourceType.getCanonicalName());
            throw new IllegalStateException();
        }
    }

    public Class<? extends ToolParameters> toolParameter(final String name) {
        // Returns null for an unknown or null-free missing name; callers must check for it.
        return toolParameters.getOrDefault(name, null);
    }

    /**
     * Excluded from Jackson serialization
     *
     * @return map of {name, ToolParameter class}
     */
    @JsonIgnore
    public Map<String, Class<? extends ToolParameters>> getToolParameters() {
        // Copies the map, so changes the caller makes never reach the registry.
        return new HashMap<>(toolParameters);
    }

    /**
     * Excluded from Jackson serialization
     *
     * @return map of {name, Result class}
     */
    @JsonIgnore
    public Map<String, Class<? extends Result>> getResults() {
        return new HashMap<>(results);
    }

    public Class<? extends Result> result(final String name) {
        return results.getOrDefault(name, null);
    }

    /**
     * Excluded from Jackson serialization
     *
     * @return map of {name, Source class}
     */
    @JsonIgnore
    public Map<String, Class<? extends Source>> getSources() {
        return new HashMap<>(sources);
    }

    public Class<? extends Source> source(final String name) {
        return sources.getOrDefault(name, null);
    }

    /**
     * Throws UNKNOWN_CONNECTOR for an id that is not registered. Otherwise it builds an instance
     * through the no-argument constructor and requires validate() to return true.
     */
    public ConnectorFactory newInstance(final String name) {
        final Class<? extends ConnectorFactory> clazz = connectorTypes.getOrDefault(name, null);
        if (clazz == null) {
            throw Errors.UNKNOWN_CONNECTOR.exception("connector", name);
        } else {
            try {
                // Needs an accessible no-argument constructor. A missing one raises
                // NoSuchMethodException, which the catch below wraps.
                ConnectorFactory connectorFactory = clazz.getDeclaredConstructor().newInstance();
                if (!connectorFactory.validate()) {
                    // This InsightsException is not among the caught types, so it passes through
                    // the catch unchanged.
                    throw InsightsException.invalidConnectorType(name);
                }
                return connectorFactory;
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                throw InsightsException.invalidConnectorType(e);
            }
        }
    }
}
