package com.meltatia;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.plugins.FlywaySpannerBootstrapInitializer;
import com.meltatia.spanner.SpannerDiModule;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the back end: Flyway migrations during bootstrap, then the Spanner beans.
 */
public class Application {
    public static void main(String[] args) {
        start(new ApplicationProperties(System.getenv()));
    }

    public static ConfigurableApplicationContext start(ApplicationProperties props) {
        // The JDBC driver replaces DEFAULT_PROJECT_ID with the environment's default project.
        String database = String.format("projects/%s/instances/%s/databases/%s",
                StringUtils.defaultIfEmpty(props.SPANNER_PROJECT_ID.get(), "DEFAULT_PROJECT_ID"),
                props.SPANNER_INSTANCE_NAME.get(), props.SPANNER_DATABASE_NAME.get());
        // In dev mode the driver creates a missing instance and database on the emulator.
        String jdbcUrl = props.isDevMode()
                ? "jdbc:cloudspanner://localhost:" + props.SPANNER_DATABASE_PORT.get() + "/" + database + "?autoConfigEmulator=true"
                : "jdbc:cloudspanner:/" + database;
        SpringApplication app = new SpringApplication(SpannerDiModule.class);
        app.addBootstrapRegistryInitializer(new FlywaySpannerBootstrapInitializer(props, jdbcUrl));
        app.addInitializers(context -> context.getBeanFactory().registerSingleton("applicationProperties", props));
        return app.run();
    }
}
