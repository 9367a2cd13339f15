package com.melnevo.index.simulink.clones;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores for the uniform path of each Simulink model the number of its non-trivial blocks, i.e.
 * the blocks the clone detection can cover (see {@link SimulinkCloneFragmentExtractor}).
 */
@Index(name = SimulinkCoverableBlockCountIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class SimulinkCoverableBlockCountIndex extends ValueIndexBase<Integer> implements IProjectIndex {

	/** Unique name for the index. */
	public static final String INDEX_NAME = "simulink-coverable-block-count";

	/** Constructor. */
	public SimulinkCoverableBlockCountIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(Integer value) {
		return ByteArrayUtils.intToByteArray(value);
	}

	/** {@inheritDoc} */
	@Override
	protected Integer byteArrayToValue(byte[] bytes) {
		return ByteArrayUtils.byteArrayToInt(bytes);
	}
}
