package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for abbreviating strings.
 */
@Index(name = "string-abbreviation", options = EStorageOption.NO_ROLLBACK, valueClasses = byte[].class)
public class StorageStringAbbreviationIndex
		extends IndexBase
		implements IProjectIndex {

	/**
	 * Creates a new string abbreviation index
	 *
	 * @param store The store to use for persistence
	 */
	public StorageStringAbbreviationIndex(IStore store) {
		// This only passes the store on to IndexBase; the class adds no operations of its own.
		super(store);
	}
}
