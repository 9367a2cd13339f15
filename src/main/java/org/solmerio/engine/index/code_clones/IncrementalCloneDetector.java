package org.solmerio.engine.index.code_clones;

import java.util.List;

import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.code_clones.core.constraint.ConstraintList;
import org.solmerio.engine.code_clones.core.constraint.ICloneClassConstraint;
import org.solmerio.engine.code_clones.detection.CloneDetectionResultElement;
import org.solmerio.engine.code_clones.index.CloneIndex;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.code_clones.index.report.CollectingCloneClassReporter;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.resource.TokenRootContainer;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.date.DateUtils;

/** Performs clone detection in the incremental analysis scenario. */
@ASolmeRioProcessor(description = "Performs clone detection in the incremental analysis scenario.")
public class IncrementalCloneDetector extends SolmeRioProcessorBase {

	/**
	 * Final hook for clone class filtering: If the size (number of clones in
	 * the clone class) is larger than this value, the clone class is not
	 * reported.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-class-size", attribute = "limit", description = "Size limit for clone classes. Classes with more clone instances will not be reported.")
	public int cloneClassSizeLimit;

	/**
	 * The delta for element with changed clone information. The keys are the
	 * uniform paths of the elements which need to be checked again.
	 */
	@ASolmeRioFieldParameter(parameter = "clone-change", attribute = "delta", description = "The delta for elements with changed clone information.")
	public KeyDelta cloneElementDelta;

	/** The clone index used for reporting clones. */
	private CloneIndex cloneIndex;

	/** Minimal clone length (in statements). */
	@ASolmeRioFieldParameter(parameter = "clone", attribute = "minlength", description = "Minimum length of clones in statements.")
	public int cloneLength;

	/** Index of the currently provided contents */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index used for reading the content.")
	public TokenElementIndex contentIndex;

	/** The clone detection options which should be used. */
	private PersistedOptions cloneIndexOptions;

	/** The constraints which need to match */
	private final ConstraintList constraints = new ConstraintList();

	/** Whether to allow gaps in clones. */
	@ASolmeRioFieldParameter(parameter = "allow-gaps", attribute = "value", optional = true, description = "Whether to allow gaps in clones (default: false).")
	public boolean allowGaps = false;

	/** Adds a constraint each clone class must satisfy. */
	@ASolmeRioParameter(name = "constraint", minOccurrences = 0, maxOccurrences = -1, description = "Adds a constraint that each detected clone class must satisfy")
	public void addConstraint(
			@ASolmeRioAttribute(name = "type", description = "Clone classes that do not match the constraint are filtered") ICloneClassConstraint constraint) {
		constraints.add(constraint);
	}

	/** Sets up the clone index and its options from the raw index. */
	@ASolmeRioParameter(name = "clone-chunks", minOccurrences = 1, maxOccurrences = 1, description = "The connection to the clone chunks.")
	public void setCloneIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The clone index.") RawCloneIndex index) {
		ICloneIndexStore cloneIndexStore = index.createCloneIndexStore();
		cloneIndex = new CloneIndex(cloneIndexStore, getLogger());
		cloneIndexOptions = new PersistedOptions(cloneIndexStore);
	}

	/**
	 * Customized {@link CollectingCloneClassReporter} for
	 * {@link IncrementalCloneDetector}.
	 */
	private final class SizeFilteringCollectingCloneClassReporter extends
			CollectingCloneClassReporter {

		/** Rejects clone classes with more clones than the size limit. */
		public boolean shouldReport(int normalizedLength, int numberOfClones) {
			// The comparison is strict. With a limit of 50, a class of 50 clones is reported and
			// one of 51 is dropped with a warning.
			if (numberOfClones > cloneClassSizeLimit) {
				getLogger().warn(
						"Had a large clone with "
								+ numberOfClones
								+ " instances, which was ignored. You can change the "
								+ "current limit of " + cloneClassSizeLimit
								+ " in the analysis profile.");
				return false;
			}
			return true;
		}
	}

	/** {@inheritDoc} */
	@Override
	public CloneDetectionResultElement process() throws SolmeRioException {
		// The size limit is applied while clones are collected, before the unit-aware filtering
		// and the constraints.
		CollectingCloneClassReporter collector = new SizeFilteringCollectingCloneClassReporter();
		// Clones are queried only for added or changed paths. Deleted paths are not queried.
		for (String uniformPath : cloneElementDelta
				.getAddedOrChangedKeysAsStrings()) {
			cloneIndex.reportClones(uniformPath, collector, false, cloneLength,
					allowGaps);
		}
		getLogger().info(cloneIndex.getPerformanceInfo());

		// The changed elements are needed in any case, so they are read in one batch up front.
		List<ITokenElement> changedElements = TokenElementIndexDeltaScope
				.convertToElements(contentIndex.getValues(
						cloneElementDelta.getAddedOrChangedKeysAsStrings(),
						true));

		UnitAwareCloneClassFilter cloneClassFilter = new UnitAwareCloneClassFilter(
				cloneLength, constraints, contentIndex, cloneIndexOptions,
				getLogger());
		// This must happen before filterCloneClasses. The filter then fetches only the clone
		// partners that are not yet cached.
		cloneClassFilter.cacheElements(changedElements);
		List<CloneClass> cloneClasses = cloneClassFilter
				.filterCloneClasses(collector.getCloneClasses());

		// The root gets every element the filter holds, not only the changed ones. So each clone
		// in the result has its element in the tree.
		TokenRootContainer root = new TokenRootContainer();
		for (ITokenElement element : cloneClassFilter.getLoadedElements()) {
			root.addChild(element);
		}
		// The result is stamped with the current time.
		return new CloneDetectionResultElement(DateUtils.getNow(), root,
				cloneClasses);
	}
}
