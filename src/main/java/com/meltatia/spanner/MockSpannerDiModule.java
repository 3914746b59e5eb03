/*
 * Starts a Cloud Spanner emulator in a Docker container and registers a Spring factory bean whose
 * Spanner client points at it. On creation the emulator is started, then an instance and a
 * database named by the application properties are created, then Flyway migrations run over JDBC
 * against the same host and port. The container is kept in a field of the factory so that
 * destroyInstance can stop it after the client is handed to the parent's cleanup.
 */
package com.meltatia.spanner;

import com.google.cloud.NoCredentials;
import com.google.cloud.spanner.Database;
import com.google.cloud.spanner.DatabaseAdminClient;
import com.google.cloud.spanner.InstanceAdminClient;
import com.google.cloud.spanner.InstanceConfigId;
import com.google.cloud.spanner.InstanceId;
import com.google.cloud.spanner.InstanceInfo;
import com.google.cloud.spanner.Spanner;
import com.google.cloud.spanner.SpannerOptions;
import com.google.common.collect.ImmutableList;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.plugins.FlywaySpannerBootstrapInitializer;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.wait.strategy.LogMessageWaitStrategy;

@Configuration
public class MockSpannerDiModule extends AbstractSpannerDiModule {

    private static final Logger log = LoggerFactory.getLogger(MockSpannerDiModule.class);
    /**
     * Port the emulator serves gRPC on inside the container; clients use the host port Docker maps
     * to it.
     */
    public static final int GRPC_PORT = 9010;

    @Bean
    public SpannerClientFactoryBean spannerClientFactoryBean(ApplicationProperties props) {
        return new SpannerClientFactoryBean(props) {

            // Assigned in createInstance and read in destroyInstance; it stays null if no
            // container was created.
            private GenericContainer<?> container;

            @Override
            protected Spanner createInstance() throws Exception {
                container = new GenericContainer("gcr.io/cloud-spanner-emulator/emulator:1.4.9");
                container.addExposedPorts(GRPC_PORT);
                // start() blocks until this log line appears, so no client connects before the
                // emulator is ready.
                container.waitingFor(new LogMessageWaitStrategy().withRegEx(".*Cloud Spanner emulator running\\..*"));
                container.start();
                // The same project id must be used for the client, both ids below and the JDBC
                // URL, or they address different projects.
                String projectId = "embedded";
                SpannerOptions.Builder options = SpannerOptions.newBuilder();
                // Host address plus the random mapped port, for example localhost:32768.
                options.setEmulatorHost(container.getContainerIpAddress() + ":" + container.getMappedPort(GRPC_PORT));
                options.setCredentials(NoCredentials.getInstance());
                options.setProjectId(projectId);
                Spanner spanner = options.build().getService();
                try {
                    // create instance
                    InstanceConfigId instanceConfig = InstanceConfigId.of(projectId, "emulator-config");
                    InstanceId instanceId = InstanceId.of(projectId, props.SPANNER_INSTANCE_NAME.get());
                    InstanceInfo.Builder instanceInfo = InstanceInfo
                            .newBuilder(instanceId)
                            .setNodeCount(1)
                            .setDisplayName("Uber")
                            .setInstanceConfigId(instanceConfig);

                    InstanceAdminClient instanceAdmin = spanner.getInstanceAdminClient();
                    // get() blocks until the instance exists, which database creation needs; a
                    // failed operation throws and reaches the catch below.
                    instanceAdmin.createInstance(instanceInfo.build()).get();

                    // create database
                    DatabaseAdminClient admin = spanner.getDatabaseAdminClient();
                    // The database starts with no DDL, so every table comes from the Flyway
                    // migrations.
                    Database db = admin.createDatabase(props.SPANNER_INSTANCE_NAME.get(), props.SPANNER_DATABASE_NAME.get(), ImmutableList.of()).get();
                    log.info(db.getState().toString());

                    // run flyway migrations against the emulator
                    String jdbcUrl = String.format(
                            "jdbc:cloudspanner://%s:%d/projects/%s/instances/%s/databases/%s?autoConfigEmulator=true",
                            container.getContainerIpAddress(),
                            container.getMappedPort(GRPC_PORT),
                            projectId,
                            props.SPANNER_INSTANCE_NAME.get(),
                            props.SPANNER_DATABASE_NAME.get());
                    // The URL targets the same emulator address; autoConfigEmulator=true makes the
                    // JDBC driver connect to it as an emulator.
                    FlywaySpannerBootstrapInitializer flyway = new FlywaySpannerBootstrapInitializer(props, jdbcUrl);
                    flyway.migrate();

                    return spanner;
                } catch (Exception e) {
                    // Spring does not call destroyInstance after a failed createInstance, so the
                    // client and the container are closed here.
                    destroyInstance(spanner);
                    // Rethrowing makes bean creation fail instead of exposing a half-initialised
                    // client.
                    throw e;
                }
            }

            @Override
            protected void destroyInstance(Spanner instance) throws Exception {
                super.destroyInstance(instance);

                // Guards against a null container, so cleanup does not throw when no container was
                // created.
                if (Objects.nonNull(container))
                    container.close();
            }
        };
    }
}
