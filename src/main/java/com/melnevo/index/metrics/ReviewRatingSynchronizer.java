package com.melnevo.index.metrics;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.reviews.ElementReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatusIndex;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes the file-based review rating metric.
 */
@ASolmeRioProcessor(description = "Synchronizes the file-based review rating metric")
public class ReviewRatingSynchronizer extends ContentIndexInputProcessorBase {

	/** The index partition to write to. */
	private static final String METRIC_INDEX_PARTITION = "rating";

	/** The delta to use for the review status index. */
	private KeyDelta reviewStatusDelta;

	/** The review status index. */
	private ElementReviewStatusIndex reviewStatusIndex;

	/** The metrics index */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index.", optional = false)
	public MetricsIndex metricsIndex;

	/** The project-option index to get the baseline. */
	@ASolmeRioFieldParameter(parameter = "project-options", attribute = "raw-store", description = "The project options index.", optional = false)
	public IStore projectOptionRawStore;

	/** The commit that is being processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** Sets the review status index and delta. */
	@ASolmeRioParameter(name = "review-status", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the review status.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") ElementReviewStatusIndex reviewStatusIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta reviewStatusDelta) {

		this.reviewStatusDelta = reviewStatusDelta;
		this.reviewStatusIndex = reviewStatusIndex;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {

		// Deleted paths lose only the rating partition; other metric partitions are not touched
		// here.
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), new String[]{METRIC_INDEX_PARTITION});

		PairList<String, Assessment> values = new PairList<>();

		// Metrics need to be recalculated for all added or changed uniform paths
		// and all paths whose review status has changed.
		List<String> uniformPaths = new ArrayList<>(
				CollectionUtils.unionSet(
								reviewStatusDelta.getAddedOrChangedKeysAsStrings(),
								contentDelta.getAddedOrChangedKeysAsStrings()
						)
		);

		// Both lists are ordered like uniformPaths, which lets index i match up content, review
		// status and path.
		List<TokenElementInfo> tokenElements = contentIndex.getValues(uniformPaths);
		List<ElementReviewStatus> reviewStatusValues = reviewStatusIndex.getValues(uniformPaths);

		// -1 means no baseline; since commit timestamps are larger than that, no commit falls
		// under the baseline.
		long baseline = getBaseline();

		for (int i = 0; i < uniformPaths.size(); i++) {

			TokenElementInfo tokenElement = tokenElements.get(i);
			// Paths without content are skipped.
			if (tokenElement != null) {
				ElementReviewStatus reviewStatus = reviewStatusValues.get(i);
				values.add(uniformPaths.get(i), determineAssessment(tokenElement, reviewStatus, baseline));
			}
		}

		metricsIndex.setValues(values, METRIC_INDEX_PARTITION);
		return null;
	}

	/** Determines the assessment of an element based on its review status and the baseline. */
	private Assessment determineAssessment(TokenElementInfo element, ElementReviewStatus reviewStatus, long baseline) {
		// Precedence: an explicit review status beats the baseline, and the baseline beats the
		// default RED. A file with no review status at or before the baseline is BASELINE.
		ETrafficLightColor color = ETrafficLightColor.RED;

		if (commit.getTimestamp() <= baseline) {
			color = ETrafficLightColor.BASELINE;
		}

		if (reviewStatus != null) {
			switch (reviewStatus.getStatus()) {
			case DONE:
				color = ETrafficLightColor.GREEN;
				break;
			case REVIEW:
				color = ETrafficLightColor.YELLOW;
				break;
			case REWORK:
				color = ETrafficLightColor.RED;
				break;
			default:
				// Any new review status value fails loudly here instead of silently getting a
				// color.
				throw new AssertionError("Unknown review status: " + reviewStatus.getStatus());
			}
		}

		return singleFileAssessment(element.getText(), color);
	}

	/**
	 * Reads the baseline from the project configuration store. If the baseline is not specified, -1 is returned.
	 */
	private long getBaseline() throws SolmeRioException {
		ProjectOptionIndex projectOptionIndex = new ProjectOptionIndex(projectOptionRawStore);
		try {
			// The option is read at the "<p>" path with a null default, so a missing option gives
			// null and is handled below.
			CodeReviewBaselineOption baselineOption = ProjectOptionRegistry.getInstance()
					.getOption("<p>", "review.baseline",
							null, CodeReviewBaselineOption.class, projectOptionIndex);
			if (baselineOption == null || baselineOption.getParsedDate() == null) {
				return -1;
			}
			return baselineOption.getParsedDate().getTime();
		} catch (StorageException | ParseException e) {
			throw new SolmeRioException(e);
		}
	}

	/** Creates an assessment for a single color. */
	private static Assessment singleFileAssessment(String content, ETrafficLightColor color) {
		Assessment assessment = new Assessment();
		// The whole file is given one color, weighted by its line count; for example a 120-line
		// file that is DONE yields GREEN=120.
		assessment.add(color, StringUtils.splitLinesAsList(content).size());
		return assessment;
	}

}
