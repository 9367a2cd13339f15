package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.store.IStore;

/**
 * Decorates the store of an index when the index is opened (see
 * {@link SchemaAwareStorageSystem#openIndex(Class, String, org.solmerio.engine.persistence.store.hist.HistoryAccessOption, IStoreDecorator)}),
 * e.g. to make it read-only or to record the changes.
 */
@FunctionalInterface
public interface IStoreDecorator {

	/** Returns the decorated store. */
	IStore decorate(IStore store);
}
