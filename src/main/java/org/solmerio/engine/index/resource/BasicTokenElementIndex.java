/*
 * Declares a project index named "basic-token-elements" that holds BasicTokenElementInfo values,
 * stored compressed and per branch as the Index annotation requests. Turning values into bytes and
 * back is left to the serialization-based base class.
 */
package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index for {@link BasicTokenElementInfo}s. */
@Index(name = BasicTokenElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BasicTokenElementIndex extends SerializationBasedValueIndexBase<BasicTokenElementInfo> implements
		IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "basic-token-elements";

	/** {@inheritDoc} */
	public BasicTokenElementIndex(IStore store) {
		// The store is handed to the base class unchanged; this class adds only the index name and
		// storage options.
		super(store);
	}
}
