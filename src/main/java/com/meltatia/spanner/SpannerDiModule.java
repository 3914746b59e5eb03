/*
 * Completes the abstract Spanner module by supplying the SpannerClientFactoryBean bean that the
 * inherited bean methods require as a parameter.
 */
package com.meltatia.spanner;

import com.meltatia.cfg.ApplicationProperties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpannerDiModule extends AbstractSpannerDiModule {
    @Bean
    public SpannerClientFactoryBean spannerClientFactoryBean(ApplicationProperties props) {
        return new SpannerClientFactoryBean(props);
    }
}
