package org.solmerio.engine.service.api.factory;

import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.glassfish.hk2.api.Factory;

/**
 * {@link Factory} that provides the {@link IStaticServiceContext} that
 * is used to store various "static" services from Jetty.
 */
public class StaticContextFactory implements Factory<IStaticServiceContext> {

	/** Servlet attribute key. */
	private static final String KEY = IStaticServiceContext.class.getName();

	/** Injected context. */
	private final ServletContext context;

	/** Constructor. */
	@Inject
	public StaticContextFactory(ServletContext context) {
		this.context = context;
	}

	/** Attaches the context to the given {@link ServletContextHandler}. */
	public static void attachTo(ServletContextHandler context, IStaticServiceContext staticServiceContext) {
		// The value is stored on the handler once and is then shared by every request served
		// through that servlet context.
		context.setAttribute(KEY, staticServiceContext);
	}

	@Override
	public IStaticServiceContext provide() {
		// This returns null if attachTo was never called for this context.
		return (IStaticServiceContext) context.getAttribute(KEY);
	}

	@Override
	public void dispose(IStaticServiceContext instance) {
		// nothing to be done
	}
}
