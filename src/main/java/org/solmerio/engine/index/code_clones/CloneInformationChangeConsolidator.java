package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This processor retrieves the deltas from the CloneInformationChangeSynchronizer
 * and uses it to manage the change index.
 */ 
@ASolmeRioProcessor(
		description = "Consolidates the deltas from the CloneInformationChangeSynchronizer "
				+ "to get rid of duplicate entries in the deltas.")
public class CloneInformationChangeConsolidator extends ContentIndexInputProcessorBase {
	
	/**
	 * The pre change delta.
	 */
	private KeyDelta preChangeDelta;
	
	/**
	 * The change index.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-change", attribute = "rw-index", description = "The change index.")
	public CloneInformationChangeIndex changeIndex;
	
	/**
	 * The commit of the current revision.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision "
			+ "currently processed.")
	public CommitDescriptor commit;
	
	/**
	 * Set the pre change information.
	 */
	@ASolmeRioParameter(name = "clone-pre-change", minOccurrences = 1, maxOccurrences = 1, 
			description = "The pre change information")
	public void setPreChangeInformation(
			@ASolmeRioAttribute(name = "delta", description = "Delta.")
			KeyDelta delta, 
			@ASolmeRioAttribute(name = "r-index", description = "Read access.")
			CloneInformationPreChangeIndex index) {
		// Only the delta is kept; the index passed alongside is accepted to satisfy the parameter
		// but is never read here.
		this.preChangeDelta = delta;
	}
	
	/** {@inheritDoc} **/
	@Override
	public Void process() throws SolmeRioException {
		
		// Removal runs before the additions, so a key reported both deleted and added ends up
		// present with the new timestamp.
		if (!preChangeDelta.getDeletedKeys().isEmpty()) {
			changeIndex.removeValues(preChangeDelta.getDeletedKeysAsStrings());
		}
		
		// all others should be added to the change index
		PairList<String, Long> values = new PairList<>();
		// Every added or changed key gets the same timestamp, the one of the commit currently
		// processed.
		for (String key : preChangeDelta.getAddedOrChangedKeysAsStrings()) {
			values.add(key, commit.getTimestamp());
		}
		
		// Skipping the write on an empty list avoids touching the index when the delta only
		// contained deletions or nothing.
		if (!values.isEmpty()) {
			changeIndex.setValues(values);
		}
		
		return null;
	}

}
