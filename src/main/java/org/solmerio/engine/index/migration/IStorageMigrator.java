package org.solmerio.engine.index.migration;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Interface for the actual storage migration implementations.
 */
@SuppressWarnings("restriction")
public interface IStorageMigrator {

	/**
	 * Provides the storage system version in which the migrator was introduced.
	 */
	EStorageSystemVersion getVersion();

	/**
	 * A context that can contain objects needed to perform migration steps on a
	 * storage system.
	 */
	class MigrationContext {

		/** The data stored in this context. */
		private final Map<Class<?>, Object> contextMap = new HashMap<>();

		/** Adds an object to the context. */
		public void add(Object contextObject) {
			CCSMAssert.isNotNull(contextObject, "Migration context object can't be null.");
			// Entries are keyed by exact runtime class. A second object of the same class replaces
			// the first, and a lookup by supertype or interface finds nothing.
			contextMap.put(contextObject.getClass(), contextObject);
		}

		/** Returns an object of the given class from the context. */
		@SuppressWarnings("unchecked")
		public <T> T get(Class<T> contextClass) {
			// Lookup must use the exact class that was added. A missing entry gives null, which
			// the instance check then has to accept.
			Object contextObject = contextMap.get(contextClass);
			CCSMAssert.isInstanceOf(contextObject, contextClass);
			return (T) contextObject;
		}
	}

	/**
	 * Sets the context for this context migrator.
	 */
	default void setContext(MigrationContext migrationContext) {
		// do nothing
	}

}
