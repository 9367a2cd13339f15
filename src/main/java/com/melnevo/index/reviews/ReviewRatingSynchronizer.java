package com.melnevo.index.reviews;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import com.melnevo.index.option.ProjectOptionIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes review statuses into metric values with color assessments.
 *
 * The rating will be switched to RED again if it was changed to ACCEPTED or REJECTED by a code reviewer but another
 * change to the file has occurred that was not also marked as ACCEPTED or REJECTED since then.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ReviewRatingSynchronizer extends ChangeProcessorAnalysisStep {

	/** The {@link MetricsIndex} partition where the rating metric is stored. */
	public static final String METRIC_INDEX_PARTITION = "rating";

	/** The {@link TokenElementIndex} that we are listening to for added/changed/deleted files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The content to be able to get the number of lines of the elements. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The index to which this analysis step listens in order to fire when the review status changes. */
	@DeltaSource(ElementReviewStatusIndex.class)
	private KeyDelta reviewStatusDelta;

	/** The review status needed to determine the current value of the rating. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementReviewStatusIndex reviewStatusIndex;

	/** The metrics index needed to set the final assessment. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** The project option index from which we get the baseline option value. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	/** Removes ratings of deleted elements and recomputes the ratings of added or changed elements. */
	@Override
	public void execute() throws StorageException, ExecutionException {
		// Ratings of deleted files are dropped before any recomputation, so a deleted path never
		// keeps a stale metric entry.
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), METRIC_INDEX_PARTITION);
		long baseline = CodeReviewBaselineOption.getBaselineOption(projectOptionIndex);

		// The union covers both triggers: a file whose content changed and a file whose review
		// status changed. A path in both deltas is processed only once.
		List<String> uniformPaths = new ArrayList<>(
				CollectionUtils.unionSet(reviewStatusDelta.getAddedOrChangedKeysAsStrings(),
						contentDelta.getAddedOrChangedKeysAsStrings()));

		// The baseline is read once per run, so every batch is rated against the same value.
		executeInParallelBatches(uniformPaths, batch -> processBatch(batch, baseline));
	}

	private void processBatch(List<String> uniformPaths, long baseline) throws StorageException {
		// Both lookups are indexed by position in uniformPaths. The loop relies on entry i of each
		// result belonging to path i, with null standing for a missing entry.
		List<TokenElementInfo> tokenElements = contentIndex.getTokenElements(uniformPaths);
		List<ElementReviewStatus> reviewStatusValues = reviewStatusIndex.getReviewStatuses(uniformPaths);
		PairList<String, Assessment> values = new PairList<>();

		for (int i = 0; i < uniformPaths.size(); i++) {
			TokenElementInfo tokenElement = tokenElements.get(i);
			if (tokenElement == null) {
				// silently skip elements without token element info
				continue;
			}
			ElementReviewStatus reviewStatus = reviewStatusValues.get(i);
			values.add(uniformPaths.get(i), determineAssessment(tokenElement, reviewStatus, baseline));
		}
		// Paths skipped for lacking token element info get no new value in this call.
		metricsIndex.setMetricValues(values, METRIC_INDEX_PARTITION);
	}

	/**
	 * Worked example with baseline 100. A scheduling commit at 90 yields BASELINE, or the review
	 * color if the review is newer than 100. A commit at 200 with a review at 150 yields RED
	 * because the file changed after review. A commit at 200 with a review at 200 yields the
	 * review color. With no review status, the result stays RED.
	 */
	private Assessment determineAssessment(TokenElementInfo element, ElementReviewStatus reviewStatus, long baseline) {
		String content = element.getText();
		// initialized to RED to comply with scenario 1 where the first timestamp is the baseline and the second one is
		// the one when the scheduling commit was made
		ETrafficLightColor color = ETrafficLightColor.RED;
		// BASELINE is not final here: a review made after the baseline still overrides it below.
		if (getSchedulingCommit().getTimestamp() <= baseline) {
			// commits up to the baseline get the baseline color for all elements
			// this corresponds to scenario 0
			color = ETrafficLightColor.BASELINE;
		} else if (reviewStatus != null && reviewStatus.getTimestamp() < getSchedulingCommit().getTimestamp()) {
			// The element was changed after the last review, so it is rated RED again.
			// This corresponds to scenario 2.
			return singleFileAssessment(content, color);
		}
		// A review at or before the baseline is ignored, so the element keeps its RED or BASELINE
		// color.
		if (reviewStatus != null && reviewStatus.getTimestamp() > baseline) {
			// This corresponds to scenario 1.
			color = reviewStatus.getStatus().getColor();
		}
		return singleFileAssessment(content, color);
	}

	/** Creates a single file assessment of lines of code from the given text. */
	private static Assessment singleFileAssessment(String content, ETrafficLightColor color) {
		Assessment assessment = new Assessment();
		// The whole line count goes to a single color, so an element is never rated partly in one
		// color and partly in another.
		assessment.add(color, StringUtils.splitLinesAsList(content).size());
		return assessment;
	}
}
