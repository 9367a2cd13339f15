/*
 * Stores one element history entry per repository path, with each value kept in serialized form.
 * The annotation registers the store under the name "elementhistory" and marks it as compressed
 * and kept separately per branch. Construction only passes the given store to the
 * serialization-based base class.
 */
package org.solmerio.engine.index.repository.history;

import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index that stores the element history. */
@Index(name = ElementHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class ElementHistoryIndex extends
		SerializationBasedValueIndexBase<ElementHistoryEntry> implements
		IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "elementhistory";

	/** Constructor. */
	public ElementHistoryIndex(IStore store) {
		super(store);
	}

}
