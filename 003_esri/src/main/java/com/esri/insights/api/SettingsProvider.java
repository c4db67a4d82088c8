package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide settings keyed by upper-case setting name. Unknown names from init are kept as
 * given.
 */
public enum SettingsProvider {

    INSTANCE;

    private static final Logger LOG = LoggerFactory.getLogger(SettingsProvider.class);
    private static volatile boolean initialized;

    private final Map<String, Object> settings = new HashMap<>();

    /**
     * Runs when INSTANCE is first used, which also loads Setting and its registry, so every
     * declared setting starts at its default.
     */
    SettingsProvider() {
        for (Setting setting : Setting.values()) {
            settings.computeIfAbsent(setting.name(), k -> setting.getDefaultValue());
        }
    }

    /**
     * Initializes settings from external source.
     */
    public static synchronized void init(Supplier<Map<String, Object>> settingsSupplier) {
        // Only the first call takes effect. Later calls are ignored, even when they carry other
        // values.
        if (!initialized) {
            settingsSupplier.get().forEach((name, value) -> {
                Setting<?> setting;
                try {
                    // Locale.ENGLISH keeps the upper-casing stable under locales such as Turkish,
                    // where "i" would not map to "I".
                    setting = Setting.valueOf(name.toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException ignore) {
                    // Names that match no Setting are stored as supplied, without coercion, and
                    // stay reachable through get(String).
                    INSTANCE.settings.put(name, value);
                    return;
                }
                try {
                    INSTANCE.settings.put(setting.name(), setting.coerceValue.apply(value));
                } catch (Exception ignore) {
                    // When coercion fails, e.g. a String for a Long setting, the default stays in
                    // place.
                    LOG.error("bad setting value for {}", name);
                }
            });
            LOG.trace("Settings initialized: {}", INSTANCE.settings);
            initialized = true;
        }
    }

    /**
     * @param name Setting name
     * @return value of a setting
     */
    public static Object get(String name) {
        // Throws for names never stored. Because the mapping function throws, nothing is added to
        // the map.
        return INSTANCE.settings.computeIfAbsent(name, k -> {
            throw new IllegalArgumentException("Unknown setting: " + name);
        });
    }

    public static <T> T get(Setting<T> setting) {
        // Never null for a declared Setting, because the constructor seeded every default.
        return (T) INSTANCE.settings.get(setting.name());
    }

    public static boolean getBoolean(Setting<? extends Boolean> setting) {
        return get(setting);
    }

    @JsonIgnore
    public static QueryService.MaxRecords getMaxRecords() {
        // A negative limit such as -1 disables the copy limit and yields null.
        long copyLimit = get(Setting.MAX_FEATURE_COPY_LIMIT);
        QueryService.MaxRecords maxRecords = null;
        if (copyLimit > -1) {
            // The function builds the error for an actual count. With a limit of 250000 and 300000
            // records it reports "250000" and "300000".
            maxRecords = new QueryService.MaxRecords(copyLimit, actual -> Errors.EXCEEDS_MAX_FEATURE_COPY_LIMIT.exception("exceededLimit",
                                                                                                                          String.valueOf(copyLimit),
                                                                                                                          "actual",
                                                                                                                          String.valueOf(actual)));
        }
        return maxRecords;
    }

    @JsonIgnore
    public Map<String, Object> getAllWithLowerCaseKeys() {
        // Collectors.toMap throws IllegalStateException if two stored keys differ only in case.
        return settings.entrySet().stream().
                collect(Collectors.toMap(e -> e.getKey().toLowerCase(Locale.ENGLISH), Map.Entry::getValue));
    }

    public static final class Setting<T> {

        /**
         * Must stay declared before the constants, because each constructor registers into it
         * during static initialization.
         */
        private static final Map<String, Setting> REGISTRY = new ConcurrentHashMap<>();

        /**
         * Maximum number of display features this portal can support.
         */
        public static final Setting<Long> MAX_DISPLAY_FEATURES = longSetting("MAX_DISPLAY_FEATURES", 100000);
        /**
         * Max number of records returned each query of hosted services.
         */
        public static final Setting<Long> MAX_RECORD_COUNT = longSetting("MAX_RECORD_COUNT", 16000);
        /**
         * Max number of polygons returned in cartographic generalization query
         */
        public static final Setting<Long> MAX_RECORD_COUNT_POLY = longSetting("MAX_RECORD_COUNT_POLY", 8000);
        /**
         * Whether integration with geodatabase is enabled or not
         * If set to false setting individual connector properties to true will have no effect
         */
        public static final Setting<Boolean> USE_NATIVE_PG_SDE_READER = boolSetting("USE_NATIVE_PG_SDE_READER", false);
        /**
         * Timeout in seconds for database operations
         */
        public static final Setting<Long> DATABASE_TIMEOUT = longSetting("DATABASE_TIMEOUT", 120);
        /**
         * Whether to understand to not be able to communicate with dynamic geodatabase system tables,
         * such as databaseREPLICA for future sync.
         * Some users may be able to connect, but may not be able to access most system tables, yielding unpredictable results.
         * */
        public static final Setting<Boolean> NO_GDB_DYNAMIC_SYS_TABLES = boolSetting("NO_GDB_DYNAMIC_SYS_TABLES", true);

        /**
         * Maximum number of features for enrich operations
         */
        public static final Setting<Long> ENRICH_MAX_FEATURES = longSetting("ENRICH_MAX_FEATURES", 10000);
        /**
         * Maximum number of features for geocode/locate operations
         */
        public static final Setting<Long> LOCATE_GEOCODE_MAX_FEATURES = longSetting("LOCATE_GEOCODE_MAX_FEATURES", 10000);
        /**
         * Maximum number of features for buffer/network operations
         */
        public static final Setting<Long> BUFFER_NETWORK_MAX_FEATURES = longSetting("BUFFER_NETWORK_MAX_FEATURES", 1000);
        /**
         * Maximum number of features per hosted feature layer copy operation
         */
        public static final Setting<Long> MAX_FEATURE_COPY_LIMIT = longSetting("MAX_FEATURE_COPY_LIMIT", 250000);
        /**
         * Timeout in seconds for database operations on a personal deployment
         */
        public static final Setting<Long> DESKTOP_DATABASE_TIMEOUT = longSetting("DESKTOP_DATABASE_TIMEOUT", 1200);
        /**
         * Log level for diagnostic generation on a personal deployment
         */
        public static final Setting<String> DESKTOP_LOG_LEVEL = new Setting<>("DESKTOP_LOG_LEVEL", "ERROR", o -> (String) o);
        /**
         * Number of days of history to keep for a personal deployment
         */
        public static final Setting<Integer> DESKTOP_LOG_HISTORY_LENGTH_DAYS = new Setting<>("DESKTOP_LOG_HISTORY_LENGTH_DAYS", 14, o -> ((Number) o).intValue());
        /**
         * Task timeout in seconds
         */
        public static final Setting<Long> TASK_TIMEOUT_SECS = longSetting("TASK_TIMEOUT_SECS", 1800L);
        /**
         * Specifies if script tasks may run without a sandbox.
         */
        public static final Setting<Boolean> ALLOW_RUNNING_TASKS_WITHOUT_SANDBOXING = boolSetting("ALLOW_RUNNING_TASKS_WITHOUT_SANDBOXING", false);
        /**
         * Maximum number of task runners allowed to execute concurrently.
         */
        public static final Setting<Integer> MAX_CONCURRENT_TASK_RUNNERS = new Setting<>("MAX_CONCURRENT_TASK_RUNNERS", 4, o -> ((Number) o).intValue());
        /**
         * If set to <code>true</code> a connection can be used by other users only if it's marked shared by its owner. Otherwise any
         * connection can be used by anyone unless owner specifies it's private by explicitly sharing a connection with owner only.
         */
        public static final Setting<Boolean> ENFORCE_DATABASE_CONNECTION_SHARING_PERMISSION = boolSetting("ENFORCE_DATABASE_CONNECTION_SHARING_PERMISSION", true);

        private final String name;
        private final T defaultValue;
        private final Function<Object, T> coerceValue;

        private Setting(String name, T defaultValue, Function<Object, T> coerceValue) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.coerceValue = coerceValue;
            REGISTRY.put(name, this);
        }

        /**
         * Any Number is accepted and truncated, e.g. 2.7 becomes 2. Other types fail the cast.
         */
        private static Setting<Long> longSetting(String name, long defaultValue) {
            return new Setting<>(name, defaultValue, o -> ((Number) o).longValue());
        }

        private static Setting<Boolean> boolSetting(String name, boolean defaultValue) {
            // A Number means true only when its int value is 1, so 0 and 2 are false. Other
            // non-Boolean values fail the cast.
            return new Setting<>(name, defaultValue, o -> o instanceof Number ? ((Number) o).intValue() == 1 : (Boolean) o);
        }

        public String name() {
            return name;
        }

        @JsonIgnore
        public T getDefaultValue() {
            return defaultValue;
        }

        public static Setting valueOf(String name) {
            // Lookup is exact-case, and the throwing function leaves the registry unchanged.
            return REGISTRY.computeIfAbsent(name, n -> {
                throw new IllegalArgumentException("No setting named " + name);
            });
        }

        public static Setting[] values() {
            // Order follows the ConcurrentHashMap and is unspecified.
            return REGISTRY.values().toArray(new Setting[0]);
        }
    }
}
