/*
 * Connects a value index to the generic index cache. The constructor passes the keys to preload up
 * to the cache base, and the two lookup hooks forward single and batch reads to the index's
 * getValue and getValues.
 */
package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for index caches with values.
 */
public abstract class ValueIndexCacheBase<INDEX extends ValueIndexBase<VALUE_TYPE>, VALUE_TYPE> extends
        IndexCacheBase<INDEX, VALUE_TYPE> {

    /** Constructor. */
    protected ValueIndexCacheBase(INDEX index, List<String> keysToPreload) throws StorageException {
        // Keys are uniform path strings; TokenElementIndexCache converts its UniformPath arguments
        // into strings before reaching here.
        super(index, keysToPreload);
    }

    /** {@inheritDoc} */
    @Override
    protected VALUE_TYPE getSingleItem(String key) throws StorageException {
        return index.getValue(key);
    }

    /** {@inheritDoc} */
    @Override
    protected List<VALUE_TYPE> getMultipleItems(List<String> keys, boolean forceExistence) throws StorageException {
        // A batch read goes to the index in one call for the whole key list.
        return index.getValues(keys);
    }

}
