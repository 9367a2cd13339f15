/*
 * Declares the branched string index that stores extended resource types, registered under the
 * name in INDEX_NAME.
 */
package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** String index for extended resource types. */
@Index(name = ExtendedResourceTypeIndex.INDEX_NAME, options = {EStorageOption.BRANCHED})
public class ExtendedResourceTypeIndex extends StringIndex implements IProjectIndex {
	
	/** The index name */
	public static final String INDEX_NAME = "ext-resource-type";

	/** {@link Index}-compatible constructor */
	public ExtendedResourceTypeIndex(IStore store) {
		// The store is handed straight to StringIndex; the single IStore parameter is the
		// constructor form the Index annotation expects.
		super(store);
	}
}
