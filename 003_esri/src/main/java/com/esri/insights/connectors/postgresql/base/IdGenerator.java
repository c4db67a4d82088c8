package com.esri.insights.connectors.postgresql.base;

import java.util.UUID;

/**
 * Makes unique names for new tables and columns: the prefix followed by 32 hex digits of a random
 * UUID, e.g. "upload_3f2a...". Short prefixes keep the name within PostgreSQL's 63 characters.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generate(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
