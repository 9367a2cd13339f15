/*
 * Keeps the change index, which maps uniform paths to the timestamp of the commit that last
 * changed their clone fragments, in step with a commit. The commit, the content delta and the
 * change index arrive through annotated fields. The inverted fragment index and its delta arrive
 * together through the setter. process first removes the paths of deleted content. It then looks
 * up every hash added or changed in the inverted index and stamps each distinct uniform path among
 * the returned fragments with the commit timestamp.
 */
package com.melnevo.index.simulink.clones;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Inspects the {@link InvertedSimulinkCloneFragmentIndex} and the content delta
 * and synchronizes the {@link SimulinkCloneChangeIndex}.
 */
@ASolmeRioProcessor
public class SimulinkCloneChangeIndexSynchronizer extends SolmeRioProcessorBase {

	/**
	 * Only the commit's timestamp is used; it becomes the value stored for every updated path.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/**
	 * Only the deleted keys of this delta are read, and they are taken as uniform paths.
	 */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta")
	public KeyDelta contentDelta;

	@ASolmeRioFieldParameter(parameter = "simulink-clone-change", attribute = "rw-index")
	public SimulinkCloneChangeIndex changeIndex;

	/** {@link InvertedSimulinkCloneFragmentIndex} */
	private InvertedSimulinkCloneFragmentIndex invertedFragmentIndex;

	/** Delta to the {@link #invertedFragmentIndex}. */
	private KeyDelta invertedFragmentDelta;

	/** Sets the {@link InvertedSimulinkCloneFragmentIndex}. */
	@ASolmeRioParameter(name = "inverted-simulink-clone-fragments", minOccurrences = 1, maxOccurrences = 1)
	public void setInvertedCloneIndex(
			@ASolmeRioAttribute(name = "r-index") InvertedSimulinkCloneFragmentIndex invertedFragmentIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// The index and its delta are declared as one parameter that occurs exactly once. process
		// needs both: the delta's keys and the index to resolve them.
		this.invertedFragmentIndex = invertedFragmentIndex;
		this.invertedFragmentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// delete keys of removed files
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// Removal runs before the update step. A path that is deleted here but still appears
			// among the fetched fragments ends up with the new timestamp.
			changeIndex.removeUniformPaths(contentDelta.getDeletedKeysAsStrings());
		}

		// Only added or changed hashes are read. Their raw key bytes are wrapped as MD5 digests to
		// match the inverted index's keys. A hash with no stored value yields an empty list and
		// contributes no paths.
		List<List<SimulinkCloneFragment>> fragmentLists = invertedFragmentIndex
				.getFragmentLists(CollectionUtils.map(invertedFragmentDelta.getAddedOrChangedKeys(),
						key -> new MD5Digest(key.getBytes())));

		// process added or updated fragments
		List<String> uniformPathsToUpdate = fragmentLists.stream().flatMap(Collection::stream)
				.map(SimulinkCloneFragment::getUniformPath).distinct().collect(Collectors.toList());
		// distinct makes each path get written once even when fragments from several hashes share
		// it. Skipping an empty list avoids a store write when nothing changed.
		if (!uniformPathsToUpdate.isEmpty()) {
			changeIndex.updateTimestamps(uniformPathsToUpdate, commit.getTimestamp());
		}

		// The Void return type allows only null.
		return null;
	}

}
