/*
 * LongIndex named "architecture-references", with branched and compressed storage. The
 * synchronizers key it by architecture file path and store commit timestamps as values. The
 * content synchronizer also removes entries for deleted architecture files.
 */
package com.melnevo.index.architecture;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index storing references from ArchitectureDefinitionIndex slices to state changes. */
@Index(name = ArchitectureReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ArchitectureReferenceIndex extends LongIndex implements IProjectIndex {

	public static final String INDEX_NAME = "architecture-references";

	public ArchitectureReferenceIndex(IStore store) {
		super(store);
	}
}
