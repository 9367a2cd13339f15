/*
 * Stores lists of TypeDependencies in a branched, compressed index named "type-dependencies", with
 * storage handled by the serialization-based base class. The only query here returns every stored
 * value with its key dropped.
 */
package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index providing mappings for types with their dependencies.
 */
@Index(name = TypeDependencyIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TypeDependencyIndex extends SerializationBasedValueIndexBase<ArrayList<TypeDependencies>>
		implements IProjectIndex {
	/** Name of the index. */
	public static final String INDEX_NAME = "type-dependencies";

	/** Constructor. */
	public TypeDependencyIndex(IStore store) {
		super(store);
	}

	/** Returns all {@link TypeDependencies} of the index. */
	public List<ArrayList<TypeDependencies>> getAllTypeDependencies() throws StorageException {
		// Keeps only the value of each entry from getAllEntries, so the result has one list per
		// stored entry but no way to tell which key it came from.
		return getAllEntries().extractSecondList();
	}
}
