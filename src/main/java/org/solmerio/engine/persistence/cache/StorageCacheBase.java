package org.solmerio.engine.persistence.cache;

import org.atteo.classindex.IndexSubclasses;

/** Base class for storage caches used to improve performance for indexing. */
/* Makes all subclasses discoverable via the class index */
@IndexSubclasses
public abstract class StorageCacheBase {

	/** Invalidates the cache. Thread-safe. */
	public abstract void invalidateThreadSafe();

}
