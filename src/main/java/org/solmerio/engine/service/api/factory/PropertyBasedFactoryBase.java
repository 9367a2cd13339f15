package org.solmerio.engine.service.api.factory;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;

import org.glassfish.hk2.api.Factory;

/**
 * {@link Factory} that fetches the provided object from the current
 * {@link ContainerRequestContext}s properties.
 */
public abstract class PropertyBasedFactoryBase<T> implements Factory<T> {

	/** Property key. */
	private final String key;

	/** Factory used to obtain request context. */
	private Factory<ContainerRequestContext> contextFactory;

	/** Constructor. */
	protected PropertyBasedFactoryBase(String key) {
		this.key = key;
	}

	/** Injected on behalf of Jersey. */
	@Inject
	public void setContext(Factory<ContainerRequestContext> contextFactory) {
		this.contextFactory = contextFactory;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T provide() {
		ContainerRequestContext context = contextFactory.provide();
		try {
			// The property may be missing, and then null is returned; a value of the wrong type
			// only fails where the caller uses it.
			return (T) context.getProperty(key);
		} finally {
			// The context is always handed back to its factory, even if reading the property
			// throws.
			contextFactory.dispose(context);
		}
	}

	@Override
	public void dispose(T instance) {
		// nothing to dispose here
	}

}
