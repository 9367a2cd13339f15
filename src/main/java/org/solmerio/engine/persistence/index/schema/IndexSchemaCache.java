package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.jspecify.annotations.Nullable;

/**
 * A cache for index schema data.
 */
public class IndexSchemaCache extends StorageCacheBase {

	/** Uncached access instance */
	public static final SynchronizedCacheAccess<IndexSchemaCache> UNCACHED_ACCESS = new SynchronizedCacheAccess<>(
			new IndexSchemaCache() {
				// This instance never caches, so every caller through UNCACHED_ACCESS sees null
				// and must load the schema itself.
				@Override
				public @Nullable IndexSchema getCachedSchema() {
					return null;
				}

				@Override
				public void setCachedSchema(IndexSchema schema) {
					// never cache anything
				}
			}, "ignored", new LocalMessageBroker());

	/** The schema object that is currently cached */
	private @Nullable IndexSchema cachedSchema;

	/** Returns the cached schema */
	public @Nullable IndexSchema getCachedSchema() {
		return cachedSchema;
	}

	/** Set a new cached schema */
	public void setCachedSchema(IndexSchema schema) {
		cachedSchema = schema;
	}

	/** {@inheritDoc} */
	@Override
	public void invalidateThreadSafe() {
		// Clearing the field forces the next reader to reload the schema from storage.
		cachedSchema = null;
	}

}
