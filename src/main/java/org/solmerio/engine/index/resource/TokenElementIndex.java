/*
 * Declares a project index of serialized TokenElementInfo values keyed by uniform path, built on a
 * base class with a dynamic name. The annotation marks the storage as compressed and branched, and
 * every operation is inherited because this class adds only a constructor.
 */
package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index implementation for {@link TokenElementInfo}-Instances.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TokenElementIndex extends SerializationBasedValueProjectIndexWithDynamicNameBase<TokenElementInfo>
		implements IUniformPathKeyIndex<TokenElementInfo> {

	/** ID for content index */
	public static final String INDEX_NAME = "content";

	/** Constructor */
	public TokenElementIndex(IStore store) {
		// The store is handed straight to the base class, and no state of its own is kept.
		super(store);
	}
}
