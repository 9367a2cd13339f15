package com.melnevo.index.simulink.clones;

import com.melnevo.index.configuration.SimulinkCloneConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Detects the clones of Simulink models: fragments (see {@link SimulinkCloneFragmentExtractor})
 * of at least the minimal size whose hash is shared by another fragment. For each model affected
 * by the changed fragments, it creates a finding per cloned fragment (with its instances as
 * siblings) and stores the metrics of non-trivial and cloned blocks, from which the block clone
 * coverage is computed.
 */
@ASolmeRioProcessor(description = "Detects clones in Simulink models.")
public class SimulinkCloneDetector extends SolmeRioProcessorBase {

	/** The category of clone findings (see {@link SimulinkCloneConfiguration}). */
	private static final String FINDINGS_CATEGORY = "Redundancy";

	/** The findings partition of Simulink clones. */
	private static final String FINDINGS_PARTITION = "simulink-clones";

	/** The finding property holding the number of instances. */
	private static final String INSTANCES_PROPERTY = "Instances";

	/** The finding property holding the number of blocks. */
	private static final String SIZE_PROPERTY = "Size";

	/** The maximum number of sibling locations stored with a finding. */
	private static final int MAX_SIBLINGS = 16;

	/** The minimal size of clones in non-trivial blocks. */
	@ASolmeRioFieldParameter(parameter = "min-size", attribute = "value", description = "The minimal size of clones in non-trivial blocks.")
	public int minSize;

	/** The fragments by system. */
	@ASolmeRioFieldParameter(parameter = "simulink-clone-fragments", attribute = "r-index", description = "The index of the clone fragments by system.")
	public SimulinkCloneFragmentIndex fragmentIndex;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index to write to.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema.")
	public FindingsSchemaIndex schemaIndex;

	/** The metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index to write to.")
	public MetricsIndex metricsIndex;

	/** The fragments by hash. */
	private InvertedSimulinkCloneFragmentIndex invertedIndex;

	/** The delta of the fragments by hash. */
	private KeyDelta invertedDelta;

	/** The numbers of non-trivial blocks. */
	private SimulinkCoverableBlockCountIndex blockCountIndex;

	/** The delta of the numbers of non-trivial blocks (i.e. of the models). */
	private KeyDelta blockCountDelta;

	/** Sets the fragments by hash and their delta. */
	@ASolmeRioParameter(name = "inverted-simulink-clone-fragments", minOccurrences = 1, maxOccurrences = 1, description = "The index of the clone fragments by hash.")
	public void setInvertedIndex(@ASolmeRioAttribute(name = "r-index") InvertedSimulinkCloneFragmentIndex invertedIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta invertedDelta) {
		this.invertedIndex = invertedIndex;
		this.invertedDelta = invertedDelta;
	}

	/** Sets the numbers of non-trivial blocks and their delta. */
	@ASolmeRioParameter(name = "simulink-coverable-block-count", minOccurrences = 1, maxOccurrences = 1, description = "The index of the numbers of non-trivial blocks of the models.")
	public void setBlockCountIndex(@ASolmeRioAttribute(name = "r-index") SimulinkCoverableBlockCountIndex blockCountIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta blockCountDelta) {
		this.blockCountIndex = blockCountIndex;
		this.blockCountDelta = blockCountDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> deletedModels = blockCountDelta.getDeletedKeysAsStrings();
		Set<String> affectedModels = new LinkedHashSet<>(blockCountDelta.getAddedOrChangedKeysAsStrings());
		List<MD5Digest> changedHashes = CollectionUtils.map(invertedDelta.getAddedOrChangedKeys(),
				(StorageKey key) -> new MD5Digest(key.getBytes()));
		for (List<SimulinkCloneFragment> fragmentList : invertedIndex.getFragmentLists(changedHashes)) {
			fragmentList.forEach(fragment -> affectedModels.add(fragment.getUniformPath()));
		}
		affectedModels.removeAll(deletedModels);

		List<String> models = new ArrayList<>(affectedModels);
		List<Integer> blockCounts = blockCountIndex.getValues(models);

		PairList<String, Serializable> nonTrivialBlocks = new PairList<>();
		PairList<String, Serializable> clonedBlocks = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		List<String> removedModels = new ArrayList<>(deletedModels);
		for (int i = 0; i < models.size(); i++) {
			String uniformPath = models.get(i);
			if (blockCounts.get(i) == null) {
				// the model could not be read
				removedModels.add(uniformPath);
				continue;
			}
			ArrayList<IndexFinding> modelFindings = new ArrayList<>();
			nonTrivialBlocks.add(uniformPath, blockCounts.get(i).doubleValue());
			clonedBlocks.add(uniformPath, (double) detectClones(uniformPath, modelFindings));
			findings.add(uniformPath, modelFindings);
		}

		List<String> metricPartitions = List.of(SimulinkCloneConfiguration.NON_TRIVIAL_BLOCKS_METRIC_NAME,
				SimulinkCloneConfiguration.CLONED_BLOCKS_METRIC_NAME);
		metricsIndex.removeEntries(removedModels, metricPartitions);
		metricsIndex.setValues(List.of(nonTrivialBlocks, clonedBlocks), metricPartitions);
		findingsIndex.removeFindings(FINDINGS_PARTITION, removedModels);
		findingsIndex.setFindings(FINDINGS_PARTITION, findings, schemaIndex.getFindingsSchema());
		return null;
	}

	/**
	 * Adds the findings for the cloned fragments of the model to the given list and returns the
	 * number of its blocks that are part of a clone.
	 */
	private int detectClones(String uniformPath, List<IndexFinding> modelFindings) throws SolmeRioException {
		List<SimulinkCloneFragment> fragments = CollectionUtils.filter(fragmentIndex.getFragmentsOfModel(uniformPath),
				fragment -> fragment.getBlockNames().size() >= minSize);
		List<List<SimulinkCloneFragment>> instanceLists = invertedIndex
				.getFragmentLists(CollectionUtils.map(fragments, SimulinkCloneFragment::getHash));

		Set<String> clonedBlockIds = new LinkedHashSet<>();
		Map<String, Boolean> reported = new HashMap<>();
		for (int i = 0; i < fragments.size(); i++) {
			SimulinkCloneFragment fragment = fragments.get(i);
			List<SimulinkCloneFragment> instances = instanceLists.get(i);
			if (instances.size() < 2 || reported.put(fragment.getRawKey() + fragment.getBlockNames(), true) != null) {
				continue;
			}
			fragment.getBlockNames().forEach(name -> clonedBlockIds.add(fragment.getParentId() + "/" + name));
			modelFindings.add(createFinding(fragment, instances));
		}
		return clonedBlockIds.size();
	}

	/** Creates the finding for a cloned fragment. */
	private static IndexFinding createFinding(SimulinkCloneFragment fragment, List<SimulinkCloneFragment> instances) {
		int size = fragment.getBlockNames().size();
		IndexFinding finding = new IndexFinding(SimulinkCloneConfiguration.CLONES_GROUP_NAME, FINDINGS_CATEGORY,
				"Clone of " + size + " blocks with " + instances.size() + " instances: "
						+ String.join(", ", fragment.getBlockNames()),
				new QualifiedNameLocation(fragment.getParentId(), fragment.getUniformPath(), fragment.getUniformPath()));
		finding.setProperty(INSTANCES_PROPERTY, instances.size());
		finding.setProperty(SIZE_PROPERTY, size);
		int siblings = 0;
		for (SimulinkCloneFragment instance : instances) {
			if (siblings == MAX_SIBLINGS) {
				break;
			}
			if (instance.getRawKey().equals(fragment.getRawKey()) && instance.getBlockNames().equals(fragment.getBlockNames())) {
				continue;
			}
			finding.addSiblingLocation(new QualifiedNameLocation(instance.getParentId(), instance.getUniformPath(),
					instance.getUniformPath()));
			siblings++;
		}
		return finding;
	}
}
