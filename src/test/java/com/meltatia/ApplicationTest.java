/*
 * Starts the whole application against one Spanner emulator that every test shares, then checks
 * migration and data access through the beans it exposes. props gives each start a dev-mode
 * environment pointing at the emulator, versions reads the migrations run in that start, and count
 * runs a one-value query through the DatabaseClient bean. Each test uses its own database name, so
 * their schemas never meet.
 */
package com.meltatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.spanner.DatabaseClient;
import com.google.cloud.spanner.ResultSet;
import com.google.cloud.spanner.Spanner;
import com.google.cloud.spanner.Statement;
import com.google.cloud.spanner.connection.SpannerPool;
import com.google.cloud.spring.data.spanner.core.SpannerTemplate;
import com.google.cloud.spring.data.spanner.core.mapping.PrimaryKey;
import com.google.cloud.spring.data.spanner.core.mapping.Table;
import com.meltatia.cfg.ApplicationProperties;

import emulator.SpannerEmulator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.output.MigrateResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

class ApplicationTest {
    static SpannerEmulator emulator;

    @Table(name = "notes")
    static class Note {
        @PrimaryKey
        long id;
        String text;
    }

    @BeforeAll
    static void startEmulator() throws Exception {
        // Port 0 lets the system pick a free port; props reads the bound one back through port().
        emulator = new SpannerEmulator(0).start();
    }

    @AfterAll
    static void stopEmulator() throws Exception {
        // The JDBC driver keeps its Spanner open: close it while the emulator still answers.
        SpannerPool.closeSpannerPool();
        emulator.stop();
    }

    static ApplicationProperties props(String database, String... settings) {
        Map<String, String> env = new HashMap<>(Map.of("APP_DEV_MODE", "true", "SPANNER_PROJECT_ID", "test",
                "SPANNER_INSTANCE_NAME", "test", "SPANNER_DATABASE_NAME", database, "SPANNER_DATABASE_PORT", "" + emulator.port()));
        // settings are name and value pairs that override the defaults: props("jobs",
        // "APP_DB_MIGRATION_ENABLED", "true") adds one variable, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) env.put(settings[i], settings[i + 1]);
        return new ApplicationProperties(env);
    }

    static List<String> versions(ConfigurableApplicationContext context) {
        // Lists only the versions applied during this start, not the whole history, so a second
        // start over the same database gives an empty list.
        return context.getBean("flyway-migration-result", MigrateResult.class).migrations.stream().map(m -> m.version).toList();
    }

    static long count(ConfigurableApplicationContext context, String sql) {
        try (ResultSet rows = context.getBean(DatabaseClient.class).singleUse().executeQuery(Statement.of(sql))) {
            rows.next();
            return rows.getLong(0);
        }
    }

    @Test
    void startMigratesAndServesTheDatabase() {
        Spanner spanner;
        try (ConfigurableApplicationContext context = Application.start(props("jobs", "APP_DB_MIGRATION_ENABLED", "true"))) {
            // Versions 1 and 2 are the scripts under the default db/migration path; the database
            // is fresh, so its rows "first" and "second" can only come from them.
            assertEquals(List.of("1", "2"), versions(context));
            SpannerTemplate template = context.getBean(SpannerTemplate.class);
            assertEquals(List.of("first", "second"),
                    template.query(Note.class, Statement.of("SELECT * FROM notes ORDER BY id"), null).stream().map(n -> n.text).toList());
            Note note = new Note();
            note.id = 3;
            note.text = "third";
            template.insert(note);
            assertEquals(1, count(context, "SELECT COUNT(*) FROM notes WHERE id = 3 AND text = 'third'"));
            // Kept past the block so the check below can see that closing the context closed the
            // Spanner client.
            spanner = context.getBean(Spanner.class);
        }
        assertTrue(spanner.isClosed());
        // The history is read back: nothing is applied twice.
        try (ConfigurableApplicationContext context = Application.start(props("jobs", "APP_DB_MIGRATION_ENABLED", "true"))) {
            assertEquals(List.of(), versions(context));
        }
    }

    @Test
    void disabledMigrationsLeaveTheDatabaseAloneAndBaselineSkipsWhatItHolds() throws Exception {
        // V1 is read as plain text so it can be applied by hand, giving tables without any Flyway
        // history.
        String v1 = new String(getClass().getResourceAsStream("/db/migration/V1__notes.sql").readAllBytes());
        try (ConfigurableApplicationContext context = Application.start(props("baseline"))) {
            assertFalse(context.containsBean("flyway-migration-result"));
            // With migration off, the default schema, which table_schema '' selects, holds no
            // tables.
            assertEquals(0, count(context, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ''"));
            // get() blocks until the DDL operation has completed, so the next start sees the
            // tables.
            context.getBean(Spanner.class).getDatabaseAdminClient().updateDatabaseDdl("test", "baseline", List.of(v1), null).get();
        }
        // A schema with tables but no history is refused unless baselined.
        assertThrows(FlywayException.class, () -> Application.start(props("baseline", "APP_DB_MIGRATION_ENABLED", "true")));
        try (ConfigurableApplicationContext context = Application.start(props("baseline", "APP_DB_MIGRATION_ENABLED", "true",
                "APP_DB_MIGRATION_BASELINE", "true", "APP_DB_MIGRATION_BASELINE_VERSION", "1"))) {
            // Baseline version 1 counts V1 as applied, so only V2 runs, leaving the same two rows
            // in notes as a full migration.
            assertEquals(List.of("2"), versions(context));
            assertEquals(2, count(context, "SELECT COUNT(*) FROM notes"));
        }
    }
}
