/*
 * Declares the Spring Data Spanner beans around one DatabaseClient: the client is built from the
 * Spanner service that SpannerClientFactoryBean produces. The mapping context and entity processor
 * feed the schema utilities, which in turn feed the mutation factory and SpannerTemplate. The
 * class is abstract, so a subclass must supply the SpannerClientFactoryBean bean that these
 * methods take as a parameter.
 */
package com.meltatia.spanner;

import com.google.cloud.spanner.DatabaseClient;
import com.google.cloud.spanner.DatabaseId;
import com.google.cloud.spanner.Spanner;
import com.google.cloud.spanner.SpannerOptions;
import com.google.cloud.spring.data.spanner.core.SpannerMutationFactory;
import com.google.cloud.spring.data.spanner.core.SpannerMutationFactoryImpl;
import com.google.cloud.spring.data.spanner.core.SpannerTemplate;
import com.google.cloud.spring.data.spanner.core.admin.SpannerSchemaUtils;
import com.google.cloud.spring.data.spanner.core.convert.ConverterAwareMappingSpannerEntityProcessor;
import com.google.cloud.spring.data.spanner.core.convert.SpannerEntityProcessor;
import com.google.cloud.spring.data.spanner.core.mapping.SpannerMappingContext;
import com.meltatia.cfg.ApplicationProperties;

import org.springframework.context.annotation.Bean;

public abstract class AbstractSpannerDiModule {
    @Bean
    public DatabaseClient spannerClient(ApplicationProperties props, SpannerClientFactoryBean factoryBean) throws Exception {
        // Injecting the factory bean itself and calling getObject gives the Spanner service that
        // the factory manages.
        Spanner spanner = factoryBean.getObject();
        SpannerOptions options = spanner.getOptions();
        // The project id comes from the client's options, not from properties, so it follows
        // whatever the factory bean configured. The instance and database names come from
        // properties.
        DatabaseId db = DatabaseId.of(options.getProjectId(), props.SPANNER_INSTANCE_NAME.get(), props.SPANNER_DATABASE_NAME.get());
        return spanner.getDatabaseClient(db);
    }

    @Bean
    public SpannerMappingContext spannerMappingContext() {
        return new SpannerMappingContext();
    }

    @Bean
    public SpannerSchemaUtils spannerSchemaUtils(SpannerMappingContext mappingContext, SpannerEntityProcessor entityProcessor) {
        return new SpannerSchemaUtils(mappingContext, entityProcessor, true);
    }

    @Bean
    public SpannerEntityProcessor spannerEntityProcessor(SpannerMappingContext mappingContext) {
        return new ConverterAwareMappingSpannerEntityProcessor(mappingContext);
    }

    @Bean
    public SpannerMutationFactory spannerMutationFactory(
            SpannerMappingContext mappingContext,
            SpannerEntityProcessor entityProcessor,
            SpannerSchemaUtils schemaUtils
    ) {
        // The implementation's constructor takes the entity processor first, not the mapping
        // context, unlike this method's parameter order.
        return new SpannerMutationFactoryImpl(entityProcessor, mappingContext, schemaUtils);
    }

    @Bean
    public SpannerTemplate spannerTemplate(
            final DatabaseClient databaseClient,
            SpannerClientFactoryBean clientFactoryBean,
            SpannerMappingContext mappingContext,
            SpannerEntityProcessor entityProcessor,
            SpannerMutationFactory mutationFactory,
            SpannerSchemaUtils schemaUtils
    ) {
        // The supplier always returns the single client created by the spannerClient bean.
        return new SpannerTemplate(() -> databaseClient,
                mappingContext, entityProcessor, mutationFactory, schemaUtils
        );
    }
}
