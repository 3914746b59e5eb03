/*
 * Builds the Spanner client service as a Spring factory bean and closes it when the factory is
 * destroyed. Outside dev mode it uses the client library's defaults. In dev mode it can set a
 * project id with no credentials, an emulator host on localhost, and a minimum session pool of
 * one.
 */
package com.meltatia.spanner;

import com.google.cloud.NoCredentials;
import com.google.cloud.spanner.SessionPoolOptions;
import com.google.cloud.spanner.Spanner;
import com.google.cloud.spanner.SpannerOptions;
import com.meltatia.cfg.ApplicationProperties;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class SpannerClientFactoryBean extends AbstractFactoryBean<Spanner> {
    private static final Logger log = LoggerFactory.getLogger(SpannerClientFactoryBean.class);
    private final ApplicationProperties props;

    public SpannerClientFactoryBean(ApplicationProperties props) {
        this.props = props;
    }

    @Override
    public Class<?> getObjectType() {
        return Spanner.class;
    }

    @Override
    protected Spanner createInstance() throws Exception {
        var options = SpannerOptions.newBuilder();

        if (props.isDevMode()) {
            // Credentials are replaced only when a project id is set. A port without a project id
            // still sets the emulator host but keeps the default credentials.
            if (StringUtils.isNotEmpty(props.SPANNER_PROJECT_ID.get())) {
                options.setProjectId(props.SPANNER_PROJECT_ID.get());
                options.setCredentials(NoCredentials.getInstance());
            }
            if (props.SPANNER_DATABASE_PORT.get() != null) {
                // For example, a port of 9010 gives the emulator host "localhost:9010".
                options.setEmulatorHost("localhost:" + props.SPANNER_DATABASE_PORT.get());
            }
            // A minimum of one session keeps the pool small against a local emulator.
            options.setSessionPoolOption(SessionPoolOptions.newBuilder().setMinSessions(1).build());
        }

        return options.build().getService();
    }

    @Override
    protected void destroyInstance(Spanner instance) throws Exception {
        if (Objects.nonNull(instance)) {
            // Times the close call, and the StopWatch's string form is logged as the elapsed
            // duration.
            StopWatch stopWatch = StopWatch.createStarted();
            log.info("about to close spanner({}) now ...", instance.getOptions().getApplicationName());
            instance.close();
            stopWatch.stop();
            log.info("closed spanner({}) in {}", instance.getOptions().getApplicationName(), stopWatch);
        }
    }
}
