package com.melnevo.index.architecture;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Sets the timestamp of all entries in the {@link ArchitectureReferenceIndex}
 * to the current timestamp.
 */
@ASolmeRioProcessor(description = "Synchronizes the ArchitectureReferenceIndex based on dependency changes.")
public class ArchitectureReferenceDependenciesSynchronizer extends SolmeRioProcessorBase {

	/** The index. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex index;

	/** The changes only to dependencies */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "delta", description = "The delta.")
	public KeyDelta changes;

	/** The current timestamp. */
	@ASolmeRioFieldParameter(parameter = "timestamp", attribute = "value", description = "The current timestamp.")
	public long timestamp;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Every key gets the same timestamp, whatever the dependency delta holds. Any dependency
		// change therefore marks all architecture references as touched.
		PairList<String, Long> values = new PairList<>();
		// Set the timestamp of all architecture references to the given
		// timestamp.
		for (String key : index.getAllKeys()) {
			values.add(key, timestamp);
		}
		// If the index is empty, no write happens at all.
		if (!values.isEmpty()) {
			index.setValues(values);
		}
		return null;
	}

}
