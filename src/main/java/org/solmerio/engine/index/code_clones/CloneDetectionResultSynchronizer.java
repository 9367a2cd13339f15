package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetectionResult;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * Class for taking the results from clone detection and synchronizing them
 * with the index, based on the given delta.
 */
public class CloneDetectionResultSynchronizer implements ISolmeRioParameterObject {

	/** The category for clone findings. */
	public static final String FINDINGS_CATEGORY = "Redundancy";

	/** The group for clone findings. */
	public static final String FINDING_GROUP = "Clones";

	/**
	 * The maximum number of siblings stored with each finding (to limit finding
	 * size).
	 */
	private static final int MAX_CLONE_SIBLINGS = 16;

	/** The name of the instances property. */
	public static final String INSTANCES_PROPERTY = "Instances";

	/** The name of the length property. */
	public static final String LENGTH_PROPERTY = "Length";

	/** The name of the gaps property. */
	public static final String GAPS_PROPERTY = "Gaps";

	/** The name of the partition for clone findings. */
	private static final String CLONE_FINDINGS_PARTITION = "clones";

	/** The partition used for the units metric. */
	private static final String UNITS_PARTITION = "units";

	/**
	 * The partition used for the part of elements that is contained in clones.
	 */
	private static final String CLONED_UNITS_PARTITION = "cloned-units";

	/** Index for the clone lists. */
	@ASolmeRioFieldParameter(parameter = "clone-list", attribute = "rw-index", description = "Index for the clone lists.")
	public CloneListIndex cloneListIndex;

	/** Index for the clone classes. */
	@ASolmeRioFieldParameter(parameter = "clone-classes", attribute = "rw-index", description = "Index for the clone classes.")
	public CloneClassIndex cloneClassIndex;

	/** Index for the findings created for clones. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "Index for the findings created for clones. ")
	public FindingsIndex findingsIndex;

	/** The index to read the schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The index to store the metrics in. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to store the metrics in.")
	public MetricsIndex metricsIndex;

	/**
	 * Keeps track of clone class IDs for clone classes that have been seen
	 * before.
	 */
	private final Map<CloneClass, String> cloneClassIds = new IdentityHashMap<>();

	/** Stores the clone class entries that need to be persisted. */
	private final PairList<String, CloneClassInfo> newCloneClassValues = new PairList<>();

	/**
	 * Persist the results of the clone detection process in the indexes.
	 * 
	 * @param cloneDetectionResult
	 *            the clone detection result
	 * @param cloneElementDelta
	 *            the clone element delta
	 */
	public void persistDetectionResults(CloneDetectionResult cloneDetectionResult, KeyDelta cloneElementDelta)
			throws SolmeRioException {
		// Metrics are written after clones and findings, and both steps use the same delta.
		persistClonesAndFindings(cloneDetectionResult, cloneElementDelta);
		persistMetrics(cloneDetectionResult, cloneElementDelta);
	}

	/** Persist clone lists as well as clone findings. */
	private void persistClonesAndFindings(CloneDetectionResult cloneDetectionResult, KeyDelta cloneElementDelta)
			throws StorageException {
		PairList<String, ArrayList<CloneInfo>> newCloneListValues = new PairList<>();
		PairList<String, ArrayList<IndexFinding>> newCloneFindingValues = new PairList<>();
		// Every added or changed path gets an entry, even an empty clone list, so its old clones
		// and findings are overwritten.
		for (String uniformPath : cloneElementDelta.getAddedOrChangedKeysAsStrings()) {
			List<Clone> clones = cloneDetectionResult.getClones(uniformPath);
			newCloneListValues.add(uniformPath, convertClones(clones));
			newCloneFindingValues.add(uniformPath, convertToFindings(clones));
		}

		if (!newCloneListValues.isEmpty()) {
			cloneListIndex.setValues(newCloneListValues);
		}
		// The clone class entries are collected as a side effect of convertClones in the loop
		// above, so this check must follow that loop.
		if (!newCloneClassValues.isEmpty()) {
			cloneClassIndex.setValues(newCloneClassValues);
		}
		if (!newCloneFindingValues.isEmpty()) {
			findingsIndex.setFindings(CLONE_FINDINGS_PARTITION, newCloneFindingValues,
					findingsSchemaIndex.getFindingsSchema());
		}

		// Removal uses the deleted keys only; added or changed paths were already replaced by the
		// writes above.
		if (!cloneElementDelta.getDeletedKeys().isEmpty()) {
			cloneListIndex.removeValues(cloneElementDelta.getDeletedKeysAsStrings());
			findingsIndex.removeFindings(CLONE_FINDINGS_PARTITION, cloneElementDelta.getDeletedKeysAsStrings());
		}
	}

	/** Convert the clones to the shared data type. */
	private ArrayList<CloneInfo> convertClones(List<Clone> clones) {
		ArrayList<CloneInfo> result = new ArrayList<>();
		for (Clone clone : clones) {
			result.add(convertClone(clone));
		}
		// Sorting keeps the stored list order independent of detection order.
		Collections.sort(result);
		return result;
	}

	/** Convert a single clone. */
	private CloneInfo convertClone(Clone clone) {
		String cloneClassId = getOrCreateCloneClassId(clone.getCloneClass());
		return new CloneInfo(clone.getUniformPath(), clone.getLocation().getRawStartLine(),
				clone.getLocation().getRawEndLine(), clone.getLengthInUnits(), clone.getCloneClass().size(), cloneClassId);
	}

	/**
	 * Get or create an ID for the given clone class. This will also write the
	 * {@link CloneClassInfo} entry, if necessary.
	 */
	private String getOrCreateCloneClassId(CloneClass cloneClass) {
		// The identity map makes each CloneClass object get hashed and stored once per
		// synchronizer, even if it is reached from several files.
		String cloneClassId = cloneClassIds.get(cloneClass);
		if (cloneClassId != null) {
			return cloneClassId;
		}

		List<String> cloneDescriptions = new ArrayList<>();
		for (Clone clone : cloneClass.getClones()) {
			cloneDescriptions
					.add(clone.getUniformPath() + ":" + clone.getLocation().getRawStartLine() + ":"
							+ clone.getLocation().getRawEndLine());
		}
		// The ID is an MD5 digest of "path:startLine:endLine" for each clone in class order, so
		// identical clone classes across runs yield the same ID.
		cloneClassId = Digester.createMD5Digest(cloneDescriptions);

		// write entry in local map
		cloneClassIds.put(cloneClass, cloneClassId);

		// collect entry to be stored in the clone class index
		CloneClassInfo cloneClassInfo = new CloneClassInfo();
		for (Clone clone : cloneClass.getClones()) {
			cloneClassInfo.addClone(convertClone(clone));
		}
		cloneClassInfo.sortClones();
		newCloneClassValues.add(cloneClassId, cloneClassInfo);

		return cloneClassId;
	}

	/** Convert a list of clones to findings. */
	private static ArrayList<IndexFinding> convertToFindings(List<Clone> clones) {
		return new ArrayList<>(CollectionUtils.map(clones, CloneDetectionResultSynchronizer::convertToFinding));
	}

	/** Convert a single clone into a finding. */
	private static IndexFinding convertToFinding(Clone clone) {
		String message = "Clone with " + clone.getCloneClass().size() + " instances of length "
				+ clone.getLengthInUnits();

		IndexFinding finding = new IndexFinding(FINDING_GROUP, FINDINGS_CATEGORY, message, clone.getLocation());
		finding.setProperty(INSTANCES_PROPERTY, clone.getCloneClass().size());
		finding.setProperty(LENGTH_PROPERTY, clone.getLengthInUnits());
		finding.setProperty(GAPS_PROPERTY, clone.gapCount());
		int siblingCount = 0;
		for (Clone sibling : clone.getCloneClass().getClones()) {
			// The finding's own clone is not listed among its siblings.
			if (sibling.equals(clone)) {
				continue;
			}

			finding.addSiblingLocation(sibling.getLocation());

			siblingCount += 1;
			// Caps siblings at 16; a class of 20 instances stores 16 sibling locations, while the
			// Instances property still reports 20.
			if (siblingCount >= MAX_CLONE_SIBLINGS) {
				break;
			}
		}
		return finding;
	}

	/**
	 * Persist the metrics that can be calculated during clone detection. These
	 * are the units metric and the units in clones metric.
	 */
	private void persistMetrics(CloneDetectionResult cloneDetectionResult, KeyDelta cloneElementDelta)
			throws StorageException {

		// Both unit partitions are removed for deleted paths so no metric remains for them.
		if (!cloneElementDelta.getDeletedKeys().isEmpty()) {
			metricsIndex.removeEntries(cloneElementDelta.getDeletedKeysAsStrings(), UNITS_PARTITION,
					CLONED_UNITS_PARTITION);
		}

		PairList<String, Double> unitsValues = new PairList<>();
		PairList<String, Double> clonedUnitsValues = new PairList<>();

		for (String uniformPath : cloneElementDelta.getAddedOrChangedKeysAsStrings()) {
			unitsValues.add(uniformPath, (double) cloneDetectionResult.getUnitCount(uniformPath));
			clonedUnitsValues.add(uniformPath, (double) calculateCloneUnits(cloneDetectionResult.getClones(uniformPath)));
		}

		// Called even when there are no added or changed paths, with both value lists empty.
		metricsIndex.setValues(Arrays.asList(unitsValues, clonedUnitsValues),
				Arrays.asList(UNITS_PARTITION, CLONED_UNITS_PARTITION));
	}

	/** Calculate number of units that is contained in clones. */
	private static int calculateCloneUnits(List<Clone> clones) {
		// Files without clones store zero cloned units.
		if (CollectionUtils.isNullOrEmpty(clones)) {
			return 0;
		}
		RegionSet regions = new RegionSet();
		for (Clone clone : clones) {
			// Regions are inclusive, hence minus one; a clone at unit 10 of length 5 covers 10 to
			// 14.
			regions.add(new Region(clone.getStartUnitIndexInElement(), clone.getStartUnitIndexInElement()
					+ clone.getLengthInUnits() - 1));
		}
		// Overlapping clones count each unit once, e.g. units 10-14 and 12-16 give 7, not 10.
		return regions.getPositionCount();
	}
}
