/*
 * Stores InstanceComparisonSnapshotCreation values in a global index named
 * "instance-comparison-snapshot-creation" with compressed storage, inheriting its value handling
 * from SerializationBasedValueIndexBase. The snapshot-creation trigger refers to it by class.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index containing created snapshots during an inter-instance comparison. */
@Index(name = InstanceComparisonSnapshotCreationIndex.NAME, options = EStorageOption.COMPRESSED)
public class InstanceComparisonSnapshotCreationIndex
		extends SerializationBasedValueIndexBase<InstanceComparisonSnapshotCreation>
		implements IGlobalIndex {

	/** The name of this index. */
	public static final String NAME = "instance-comparison-snapshot-creation";

	/** Constructor. */
	public InstanceComparisonSnapshotCreationIndex(IStore store) {
		// The class adds no storage logic of its own; the given store goes straight to the base
		// class.
		super(store);
	}
}
