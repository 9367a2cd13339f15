package org.solmerio.engine.service.api;

import javax.inject.Singleton;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.atteo.classindex.ClassIndex;
import org.solmerio.engine.index.run.IRecordingLogger;
import org.solmerio.engine.service.api.factory.ServiceInfoFactory;
import org.solmerio.engine.service.api.factory.ServiceLoggerFactory;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.handler.IServiceProfiler;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.message.filtering.EntityFilteringFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;

/**
 * The Melnevo RESTful API.
 */
@ApplicationPath("/")
public class ApiApplication extends ResourceConfig {

	/** JVM flag for activating tracing in Jax */
	private static final String ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME = "org.solmerio.engine.service.enableAdditionalJaxTracing";

	/** Constructor */
	public ApiApplication() {
		// This default setup lets the container create the static context from
		// StaticContextFactory. There is one shared instance per application.
		this(new AbstractBinder() {
			@Override
			protected void configure() {
				// bind the default static context factory as a singleton
				bindFactory(StaticContextFactory.class).to(IStaticServiceContext.class).in(Singleton.class);
			}
		});
	}

	/** Constructor */
	public ApiApplication(Factory<IStaticServiceContext> staticServiceContextFactory) {
		// This variant takes an already built factory, for example one holding prepared state. It
		// is bound as a singleton so classes outside request scope can have it injected too.
		this(new AbstractBinder() {
			@Override
			protected void configure() {
				// register instantiated static context factory (for injection into non-request scoped classes)
				bindFactory(staticServiceContextFactory).to(IStaticServiceContext.class).in(Singleton.class);
			}
		});
	}

	/**
	 * Both public constructors end up here and differ only in the binder they supply for the
	 * static service context.
	 */
	private ApiApplication(AbstractBinder staticContextFactoryBinder) {
		// register all custom filters/providers
		for (Class<?> providerClass : ClassIndex.getAnnotated(Provider.class)) {
			// Every class annotated with @Provider in the class index is registered. A new filter
			// or provider takes effect only if it carries that annotation.
			register(providerClass);
		}

		// register all Melnevo API classes annotated with @Path
		for (Class<?> serviceClass : ClassIndex.getAnnotated(Path.class)) {
			// Resources are discovered through the class index of @Path classes. A resource
			// without @Path is not served.
			register(serviceClass);
		}

		// add entity filtering to allow to specify which properties should be
		// serialized
		register(EntityFilteringFeature.class);

		// enable gzip processing
		EncodingFilter.enableFor(this, GZipEncoder.class);

		// enable multipart support
		register(MultiPartFeature.class);

		// The request-scoped factories must be registered here, or the @Context fields of
		// resources, such as ApiBase.info, would have no source.
		registerContextFactories(staticContextFactoryBinder);

		// disable WADL
		property("jersey.config.server.wadl.disableWadl", "true");
		
		// disable the resolution for relative locations
		property("jersey.config.server.headers.location.relative.resolution.disabled", "true");
		
		// enable additional tracing information if requested
		if (Boolean.getBoolean(ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME)) {
			// Tracing is turned on only when the JVM system property is exactly "true", because
			// Boolean.getBoolean treats any other value or a missing flag as false.
			property("jersey.config.server.tracing.type", "ALL");
			property("jersey.config.server.tracing.threshold", "TRACE");
		}
	}

	/**
	 * Registers the static context binder along with three request-scoped factories, which supply
	 * the logger, the service info and the profiler per request.
	 */
	private void registerContextFactories(AbstractBinder staticContextFactoryBinder) {
		// register the static context factory (internal use only)
		register(staticContextFactoryBinder);

		// register logger context factory
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				// Request-scoped values are injected through proxies, even into request-scoped
				// targets, so every call resolves to the request currently being handled.
				bindFactory(ServiceLoggerFactory.class).to(IRecordingLogger.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);
			}
		});

		// register service info factory
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(ServiceInfoFactory.class).to(ISolmeRioServiceInfo.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);
			}
		});

		// register service profiling factory
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(ServiceProfilingFactory.class).to(IServiceProfiler.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);
			}
		});
	}

}
