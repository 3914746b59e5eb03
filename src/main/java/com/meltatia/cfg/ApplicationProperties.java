/*
 * Exposes environment settings as suppliers that look their variable up in the given map on each
 * get(), so parsing happens only when a value is read, and later changes to a mutable map show
 * through.
 */
package com.meltatia.cfg;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Settings read from environment variables of the same names.
 */
public class ApplicationProperties {
    private final Map<String, String> env;
    public final Supplier<String> SPANNER_PROJECT_ID;
    public final Supplier<String> SPANNER_INSTANCE_NAME;
    public final Supplier<String> SPANNER_DATABASE_NAME;
    // null when unset
    public final Supplier<Integer> SPANNER_DATABASE_PORT;
    public final Supplier<Boolean> APP_DB_MIGRATION_ENABLED;
    public final Supplier<Boolean> APP_DB_MIGRATION_BASELINE;
    public final Supplier<String> APP_DB_MIGRATION_BASELINE_VERSION;
    // relative to the classpath root, "db/migration" when unset
    public final Supplier<String> APP_DB_MIGRATION_PATH;

    public ApplicationProperties(Map<String, String> env) {
        this.env = env;
        SPANNER_PROJECT_ID = () -> env.get("SPANNER_PROJECT_ID");
        SPANNER_INSTANCE_NAME = () -> env.get("SPANNER_INSTANCE_NAME");
        SPANNER_DATABASE_NAME = () -> env.get("SPANNER_DATABASE_NAME");
        // A value that is not a whole number throws NumberFormatException, at get() rather than at
        // construction.
        SPANNER_DATABASE_PORT = () -> env.get("SPANNER_DATABASE_PORT") == null ? null : Integer.valueOf(env.get("SPANNER_DATABASE_PORT"));
        // parseBoolean is true only for "true" in any letter case, so migration stays off when the
        // variable is unset or holds anything else, as does dev mode below.
        APP_DB_MIGRATION_ENABLED = () -> Boolean.parseBoolean(env.get("APP_DB_MIGRATION_ENABLED"));
        APP_DB_MIGRATION_BASELINE = () -> Boolean.parseBoolean(env.get("APP_DB_MIGRATION_BASELINE"));
        APP_DB_MIGRATION_BASELINE_VERSION = () -> env.get("APP_DB_MIGRATION_BASELINE_VERSION");
        APP_DB_MIGRATION_PATH = () -> env.getOrDefault("APP_DB_MIGRATION_PATH", "db/migration");
    }

    public boolean isDevMode() {
        return Boolean.parseBoolean(env.get("APP_DEV_MODE"));
    }
}
