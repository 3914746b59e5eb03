/*
 * Applies Flyway migrations to Spanner through its JDBC driver during Spring Boot bootstrap,
 * before any application context exists, and only when the migration flag is on. initialize calls
 * migrate, which builds a data source from the given JDBC URL, applies fixed and property-driven
 * Flyway settings, then calls the configureMigration hook last to set locations. The resulting
 * MigrateResult goes into the bootstrap registry at once and, when the bootstrap context closes,
 * is added to the application context as a singleton bean.
 */
package com.meltatia.plugins;

import com.google.cloud.spanner.jdbc.JdbcDataSource;
import com.meltatia.cfg.ApplicationProperties;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.Location;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.output.MigrateResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.BootstrapContextClosedEvent;
import org.springframework.boot.BootstrapRegistry;
import org.springframework.boot.BootstrapRegistryInitializer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;

public class FlywaySpannerBootstrapInitializer implements BootstrapRegistryInitializer, Ordered {
    private static final Logger log = LoggerFactory.getLogger(FlywaySpannerBootstrapInitializer.class);
    private final ApplicationProperties props;
    private final String jdbcUrl;

    public FlywaySpannerBootstrapInitializer(ApplicationProperties props, String jdbcUrl) {
        this.props = Objects.requireNonNull(props);
        this.jdbcUrl = Objects.requireNonNull(jdbcUrl);
    }

    @Override
    public int getOrder() { return Ordered.HIGHEST_PRECEDENCE; }

    @Override
    public void initialize(BootstrapRegistry registry) {
        // With the flag off, no migration runs, and neither a registry entry nor a bean for
        // MigrateResult exists.
        if (props.APP_DB_MIGRATION_ENABLED.get()) {
            // Runs synchronously, so any exception thrown by Flyway propagates out of initialize.
            MigrateResult result = migrate();
            registry.register(MigrateResult.class, BootstrapRegistry.InstanceSupplier.of(result));
            // expose the migration result as a bean once the application context is available
            registry.addCloseListener(new ApplicationListener<BootstrapContextClosedEvent>() {
                @Override
                public void onApplicationEvent(BootstrapContextClosedEvent event) {
                    ConfigurableApplicationContext context = event.getApplicationContext();
                    // The listener captures the same result object registered above and publishes
                    // it under this fixed bean name.
                    context.getBeanFactory().registerSingleton("flyway-migration-result", result);
                }
            });
        }
    }

    /**
     * Subclasses may override this, and it runs after the other settings. For example, a path
     * property of "db/migration" yields the location "classpath:db/migration".
     */
    protected void configureMigration(FluentConfiguration config) {
        Location location = new Location("classpath:" + props.APP_DB_MIGRATION_PATH.get());
        config.locations(location);
    }

    public MigrateResult migrate() {

        boolean baseline = props.APP_DB_MIGRATION_BASELINE.get();
        String baselineVersion = props.APP_DB_MIGRATION_BASELINE_VERSION.get();
        JdbcDataSource ds = new JdbcDataSource();
        ds.setUrl(jdbcUrl);
        FluentConfiguration fluent = Flyway.configure();
        // Migrations whose version is lower than one already applied are still run rather than
        // skipped.
        fluent.outOfOrder(true);
        fluent.dataSource(ds);
        // When true, Flyway baselines an existing schema that has no history table instead of
        // failing.
        fluent.baselineOnMigrate(baseline);
        // A null or empty version leaves Flyway's default baseline version in place.
        if (StringUtils.isNotEmpty(baselineVersion)) fluent.baselineVersion(baselineVersion);
        configureMigration(fluent);

        Flyway flyway = fluent.load();
        MigrateResult result = flyway.migrate();

        log.debug("successfully applied {} migrations ...", ReflectionToStringBuilder.toString(result, ToStringStyle.SHORT_PREFIX_STYLE));
        return result;
    }
}
