package org.solmerio.engine.index.code_clones;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.align.CloneAstAligner;
import org.solmerio.engine.index.code_clones.constraint.ConstraintList;
import org.solmerio.engine.index.code_clones.constraint.ICloneClassConstraint;
import org.solmerio.engine.index.code_clones.constraint.NonOverlappingConstraint;
import org.solmerio.engine.index.code_clones.constraint.SimilarityConstraint;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetectionResult;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.CollectingCloneClassReporter;
import org.solmerio.engine.index.code_clones.report.SizeFilteringCollectingCloneClassReporter;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This processor detects the clones of all elements with changed clone
 * information, filters them by the configured constraints and persists the
 * detection results.
 */
@ASolmeRioProcessor(description = "Synchronizes the actual clones to the corresponding indexes and updates metrics.")
public class CloneSynchronizer extends SolmeRioProcessorBase {

	/**
	 * Whether to allow gaps in the detected clones.
	 */
	@ASolmeRioFieldParameter(parameter = "allow-gaps", attribute = "value", optional = true, description = "Whether to allow gaps in the detected clones.")
	public boolean allowGaps = false;

	/**
	 * The delta that specifies which elements have added or changed clone
	 * information.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-change", attribute = "delta", description = "The delta for elements with changed clone information.")
	public KeyDelta cloneElementDelta;

	/**
	 * Maximum number of clones inside a reported clone class. Clone classes with
	 * more clones inside will not be reported.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-class-size", attribute = "limit", description = "Size limit for clone classes. "
			+ "Classes with more clone instances will not be reported.")
	public int cloneClassSizeLimit;

	/** Constraints each clone class has to fulfill. */
	private final ConstraintList constraints = new ConstraintList();

	/** The chunk index by path. This is necessary to detect the clones. */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-path", attribute = "r-index", description = "Index for the clone chunks.")
	public CloneChunkByPathIndex byPathChunkIndex;

	/**
	 * The chunk index by hash. This is necessary to detect the clones.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-hash", attribute = "r-index", description = "Index for the clone chunks.")
	public CloneChunkByHashIndex byHashChunkIndex;

	/** Minimum length of a clone. */
	@ASolmeRioFieldParameter(parameter = "clone", attribute = "minlength", description = "Minimum length of clones in statements.")
	public int cloneLength;

	/** The index used to read content. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index used for reading the content.")
	public TokenElementIndex contentIndex;

	/**
	 * Adds a constraint that each detected clone class must satisfy.
	 */
	@ASolmeRioParameter(name = "constraint", minOccurrences = 0, maxOccurrences = -1, description = "Adds a constraint that each detected clone class must satisfy")
	public void addConstraint(
			@ASolmeRioAttribute(name = "type", description = "Clone classes that do not match the constraint are filtered") ICloneClassConstraint constraint) {
		constraints.add(constraint);
	}

	/** The synchronizer for the detected clones **/
	@ASolmeRioParameterObject
	public CloneDetectionResultSynchronizer resultSynchronizer = new CloneDetectionResultSynchronizer();

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Constraints are appended on every call, so calling process twice on one instance adds
		// duplicates of these constraints.
		constraints.add(new NonOverlappingConstraint());

		// Without gaps, clones must also pass the similarity check and are aligned to AST
		// boundaries after detection.
		if (!allowGaps) {
			constraints.add(new SimilarityConstraint());
		}

		// A null result means no extra constraint is configured, and none is added.
		ICloneClassConstraint xcloneConstraint = XCloneConfiguration.createXCloneConstraint(getLogger());
		if (xcloneConstraint != null) {
			constraints.add(xcloneConstraint);
		}

		CloneDetectionResult result = detectClones();

		if (!allowGaps) {
			new CloneAstAligner(cloneLength).performAlignment(result);
		}

		// The delta is passed along so results for its deleted elements can be handled together
		// with the new clones.
		resultSynchronizer.persistDetectionResults(result, cloneElementDelta);

		return null;
	}

	/**
	 * Detect clones in all added or changed elements of the clone delta.
	 * 
	 * @return a detection result representing the result of the detection step
	 */
	private CloneDetectionResult detectClones() throws StorageException, SolmeRioException {

		// Classes with more clones than the size limit are dropped while collecting, before any
		// filtering or unit loading.
		CollectingCloneClassReporter collector = new SizeFilteringCollectingCloneClassReporter(cloneClassSizeLimit,
				getLogger());

		new CloneDetector(byPathChunkIndex, byHashChunkIndex).reportClones(
				cloneElementDelta.getAddedOrChangedKeysAsStrings(), collector, cloneLength, allowGaps);

		CloneDetectionResult detectionResult = new CloneDetectionResult();
		UnitAwareCloneClassFilter cloneClassFilter = new UnitAwareCloneClassFilter(cloneLength, constraints,
				contentIndex, getLogger(), detectionResult);

		// The delta paths are passed as required so their elements are loaded even when they have
		// no clones.
		List<CloneClass> filteredClones = cloneClassFilter.filterCloneClasses(collector.getCloneClasses(),
				cloneElementDelta.getAddedOrChangedKeysAsStrings());

		detectionResult.replaceClones(filteredClones);
		// Loaded elements are inserted after the clones, including elements loaded only because
		// they were required.
		detectionResult.insertElements(cloneClassFilter.getLoadedElements());
		return detectionResult;
	}

}
