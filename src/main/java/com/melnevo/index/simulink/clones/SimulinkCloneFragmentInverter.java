package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Keeps the {@link InvertedSimulinkCloneFragmentIndex} (fragments by hash) in step with the
 * {@link SimulinkCloneFragmentIndex} (fragments by system): for the systems in the delta, the old
 * and new fragments are compared, and the lists of the hashes whose fragments changed are
 * rewritten.
 */
@ASolmeRioProcessor(description = "Updates the Simulink clone fragments by hash from the fragments by system.")
public class SimulinkCloneFragmentInverter extends SolmeRioProcessorBase {

	/** The fragments by hash. */
	@ASolmeRioFieldParameter(parameter = "inverted-simulink-clone-fragments", attribute = "rw-index", description = "The index of the clone fragments by hash.")
	public InvertedSimulinkCloneFragmentIndex invertedIndex;

	/** The fragments by system. */
	private SimulinkCloneFragmentIndex fragmentIndex;

	/** The fragments by system before the change. */
	private SimulinkCloneFragmentIndex previousFragmentIndex;

	/** The delta of the fragments by system. */
	private KeyDelta fragmentDelta;

	/** Sets the fragment index, its previous state and its delta. */
	@ASolmeRioParameter(name = "simulink-clone-fragments", minOccurrences = 1, maxOccurrences = 1, description = "The index of the clone fragments by system.")
	public void setFragmentIndex(@ASolmeRioAttribute(name = "r-index") SimulinkCloneFragmentIndex fragmentIndex,
			@ASolmeRioAttribute(name = "r-prev-index") SimulinkCloneFragmentIndex previousFragmentIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta fragmentDelta) {
		this.fragmentIndex = fragmentIndex;
		this.previousFragmentIndex = previousFragmentIndex;
		this.fragmentDelta = fragmentDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> rawKeys = fragmentDelta.getAllKeysAsStrings();
		if (rawKeys.isEmpty()) {
			return null;
		}
		List<SimulinkCloneFragment> oldFragments = flatten(previousFragmentIndex.getFragmentsForRawKeys(rawKeys));
		List<SimulinkCloneFragment> newFragments = flatten(fragmentIndex.getFragmentsForRawKeys(rawKeys));

		List<MD5Digest> changedHashes = new ArrayList<>(determineChangedHashes(oldFragments, newFragments));
		List<List<SimulinkCloneFragment>> fragmentLists = invertedIndex.getFragmentLists(changedHashes);

		Set<String> rawKeySet = new HashSet<>(rawKeys);
		Map<MD5Digest, List<SimulinkCloneFragment>> listsByHash = new HashMap<>();
		for (int i = 0; i < changedHashes.size(); i++) {
			List<SimulinkCloneFragment> fragmentList = fragmentLists.get(i);
			fragmentList.removeIf(fragment -> rawKeySet.contains(fragment.getRawKey()));
			listsByHash.put(changedHashes.get(i), fragmentList);
		}
		for (SimulinkCloneFragment fragment : newFragments) {
			List<SimulinkCloneFragment> fragmentList = listsByHash.get(fragment.getHash());
			if (fragmentList != null) {
				fragmentList.add(fragment);
			}
		}

		invertedIndex.updateFragmentLists(changedHashes, fragmentLists);
		return null;
	}

	/** Returns the fragments of all lists. */
	private static List<SimulinkCloneFragment> flatten(List<List<SimulinkCloneFragment>> fragmentLists) {
		return fragmentLists.stream().flatMap(Collection::stream).collect(Collectors.toList());
	}

	/** Returns the hashes whose fragments differ between the old and the new fragments. */
	private static Set<MD5Digest> determineChangedHashes(List<SimulinkCloneFragment> oldFragments,
			List<SimulinkCloneFragment> newFragments) {
		Map<MD5Digest, Set<List<Object>>> oldByHash = groupByHash(oldFragments);
		Map<MD5Digest, Set<List<Object>>> newByHash = groupByHash(newFragments);
		Set<MD5Digest> hashes = CollectionUtils.unionSet(oldByHash.keySet(), newByHash.keySet());
		hashes.removeIf(hash -> Objects.equals(oldByHash.get(hash), newByHash.get(hash)));
		return hashes;
	}

	/** Groups the fragments (as system key and block names) by hash. */
	private static Map<MD5Digest, Set<List<Object>>> groupByHash(List<SimulinkCloneFragment> fragments) {
		Map<MD5Digest, Set<List<Object>>> result = new HashMap<>();
		for (SimulinkCloneFragment fragment : fragments) {
			result.computeIfAbsent(fragment.getHash(), hash -> new HashSet<>())
					.add(List.of(fragment.getRawKey(), fragment.getBlockNames()));
		}
		return result;
	}
}
