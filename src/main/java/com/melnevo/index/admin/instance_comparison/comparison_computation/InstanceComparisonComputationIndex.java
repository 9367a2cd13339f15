/*
 * Registers a compressed, global index of serialized InstanceComparisonComputation values; the
 * class adds only a fixed name and the store it hands to its base class.
 */
package com.melnevo.index.admin.instance_comparison.comparison_computation;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of instance comparison computations.
 */
@Index(name = InstanceComparisonComputationIndex.NAME, options = EStorageOption.COMPRESSED)
public class InstanceComparisonComputationIndex extends SerializationBasedValueIndexBase<InstanceComparisonComputation>
		implements IGlobalIndex {

	public static final String NAME = "instance-comparison-computation";

	public InstanceComparisonComputationIndex(IStore store) {
		super(store);
	}
}
