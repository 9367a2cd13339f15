package com.melnevo.index.testgap.abap;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.index.PartitionIndexBase;

/**
 * Keeps the {@link AbapScovMethodMappingIndex} in line with the {@link AbapIncludeIndex}: when the include relations
 * change, the methods of an include move into or out of the objects that include it (also when an include is added
 * or deleted without a change of its includers' code), so the mappings of the objects on both sides of the changed
 * relations are rebuilt as {@link AbapMethodMappingSynchronizer} builds them.
 */
@ASolmeRioProcessor(description = "Updates the mapping of SCOV ids to ABAP methods when the ABAP include relations have changed.")
public class AbapMethodMovementSynchronizer extends SolmeRioProcessorBase {

	/** Include index. */
	private AbapIncludeIndex includeIndex;

	/** Delta for the include index. */
	private KeyDelta includeDelta;

	/** Content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "Index containing element content.")
	public TokenElementIndex contentIndex;

	/** The index to write to. */
	@ASolmeRioFieldParameter(parameter = AbapScovMethodMappingIndex.INDEX_NAME, attribute = "rw-index", description = "Index containing the SCOV id to method mappings.")
	public AbapScovMethodMappingIndex mappingIndex;

	/** Store the include index and its delta. */
	@ASolmeRioParameter(name = AbapIncludeIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "Index containing include relations.")
	public void setIncludeIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The current include index.") AbapIncludeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.includeIndex = index;
		this.includeDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// The keys hold the direction and the path of the file whose includes or includers changed.
		List<String> keys = new ArrayList<>(includeDelta.getAddedOrChangedKeysAsStrings());
		keys.addAll(includeDelta.getDeletedKeysAsStrings());
		AbapMethodMappingSynchronizer.updateObjects(PartitionIndexBase.getUniformPaths(keys), contentIndex,
				includeIndex, mappingIndex, getLogger());
		return null;
	}
}
