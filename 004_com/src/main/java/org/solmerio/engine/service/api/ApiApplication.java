/*
 * Builds the Jersey configuration for the service API by registering every class recorded in the
 * class index under @Provider or @Path, along with entity filtering, gzip response encoding and
 * multipart support. Both public constructors pass a binder to the private constructor, which does
 * all registration; they differ only in which factory supplies the singleton
 * IStaticServiceContext. Per-request objects (recording logger, service info, profiler) are bound
 * in request scope behind proxies, so they can be injected with @Context. WADL generation and
 * relative Location header resolution are switched off through server properties.
 */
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
 * Central configuration of the SOLMERIO service API.
 */
@ApplicationPath("/")
public class ApiApplication extends ResourceConfig {

	/** Instantiates new {@link ApiApplication} using the {@link StaticContextFactory}. */
	public ApiApplication() {
		// HK2 instantiates StaticContextFactory itself, and Singleton scope makes the single
		// provided context shared by all requests.
		this(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(StaticContextFactory.class).to(IStaticServiceContext.class)
						.in(Singleton.class);
			}
		});
	}

	/** Instantiates new {@link ApiApplication} with given {@link IStaticServiceContext} factory. */
	public ApiApplication(Factory<IStaticServiceContext> staticServiceContextFactory) {
		// The caller's factory instance is bound directly, so it rather than StaticContextFactory
		// supplies the singleton context shared by all requests.
		this(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(staticServiceContextFactory).to(IStaticServiceContext.class)
						.in(Singleton.class);
			}
		});
	}

	/** Instantiates new {@link ApiApplication} with given binder for the static service context. */
	private ApiApplication(AbstractBinder staticContextFactoryBinder) {
		// ClassIndex returns only classes recorded in the compile-time index, so a provider or
		// resource missing from that index is never registered.
		for (Class<?> provider : ClassIndex.getAnnotated(Provider.class)) {
			register(provider);
		}
		for (Class<?> apiClass : ClassIndex.getAnnotated(Path.class)) {
			register(apiClass);
		}

		// Enables Jersey's annotation-driven filtering of which entity fields are serialized in
		// responses.
		register(EntityFilteringFeature.class);
		// Registers the encoding filter together with GZipEncoder, so responses are
		// gzip-compressed when the client accepts that encoding.
		EncodingFilter.enableFor(this, GZipEncoder.class);
		// Needed so resource methods can consume multipart/form-data bodies.
		register(MultiPartFeature.class);
		registerContextFactories(staticContextFactoryBinder);

		// Without this property Jersey would publish a generated WADL description of all
		// registered resources.
		property("jersey.config.server.wadl.disableWadl", "true");
		// With resolution disabled, a relative URI put into a Location header is sent as given
		// instead of being resolved against the request base URI.
		property("jersey.config.server.headers.location.relative.resolution.disabled",
				"true");
	}

	/**
	 * Registers the injected static-context binder plus three request-scoped bindings for objects
	 * that differ per request.
	 */
	private void registerContextFactories(AbstractBinder staticContextFactoryBinder) {
		// @Context injections in the form "@Context IStaticServiceContext staticServiceContext"
		register(staticContextFactoryBinder);

		// @Context injections in the form "@Context IRecordingLogger myLogger"
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				// proxy(true) injects a proxy that forwards to the current request's logger, so
				// longer-lived components can hold it; proxyForSameScope(true) uses the proxy even
				// in request-scoped targets.
				bindFactory(ServiceLoggerFactory.class).to(IRecordingLogger.class)
						.proxy(true).proxyForSameScope(true).in(RequestScoped.class);
			}
		});

		// @Context injections in the form "@Context ISolmeRioServiceInfo serviceInfo"
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				// Same proxied request-scoped pattern as the logger, giving each request its own
				// service info.
				bindFactory(ServiceInfoFactory.class).to(ISolmeRioServiceInfo.class)
						.proxy(true).proxyForSameScope(true).in(RequestScoped.class);
			}
		});

		// @Context injections in the form "@Context IServiceProfiler serviceProfiler"
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				// Same proxied request-scoped pattern, giving each request its own profiler.
				bindFactory(ServiceProfilingFactory.class).to(IServiceProfiler.class)
						.proxy(true).proxyForSameScope(true).in(RequestScoped.class);
			}
		});
	}
}
