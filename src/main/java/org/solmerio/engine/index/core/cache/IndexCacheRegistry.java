package org.solmerio.engine.index.core.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Central registry and singleton instance for index caches.
 */
public class IndexCacheRegistry {

	/** The singleton instance used to register caches and initialize them. */
	public static final IndexCacheRegistry INSTANCE = new IndexCacheRegistry();

	/**
	 * Consumers that can be used to initialize the registered caches. These consumers receive a single argument, the
	 * message broker for the current execution.
	 */
	private final List<Consumer<IMessageBroker>> cacheInitializers = new ArrayList<>();

	/** Constructor. */
	private IndexCacheRegistry() {
		// hide
	}

	/**
	 * Registers a cache initializer. See the {@link #cacheInitializers} field for details.
	 */
	public void registerCacheInitializer(Consumer<IMessageBroker> cacheInitializer) {
		// Initializers are kept in registration order and never removed, and the list is not
		// synchronized, so registration is expected to finish before initializeCaches runs.
		cacheInitializers.add(cacheInitializer);
	}

	/** Initializes all caches. */
	public void initializeCaches(IMessageBroker messageBroker) {
		// Runs every initializer in registration order with the same broker; an exception from one
		// stops the remaining initializers.
		cacheInitializers.forEach(cacheInitializer -> cacheInitializer.accept(messageBroker));
	}
}
