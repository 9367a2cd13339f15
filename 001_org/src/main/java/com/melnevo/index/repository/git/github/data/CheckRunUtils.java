package com.melnevo.index.repository.git.github.data;

import com.melnevo.index.utils.LinkCreationUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility functions to create {@link CheckRun} entries from {@link TrackedFinding}s. */
public class CheckRunUtils {

	/** Annotation level used for findings that are not yellow. */
	public static final String ANNOTATION_LEVEL_FAILURE = "failure";

	/** Annotation level used for yellow findings. */
	public static final String ANNOTATION_LEVEL_WARNING = "warning";

	/** Conclusion of a successful check run. */
	public static final String SUCCESS_CONCLUSION = "success";

	/** Conclusion of a neutral check run. */
	public static final String NEUTRAL_CONCLUSION = "neutral";

	/** Conclusion of a check run that requires action. */
	public static final String ACTION_REQUIRED_CONCLUSION = "action_required";

	/** Example: 2018-05-04T01:14:52Z in ISO 8601 format. */
	// 'Z' is a literal, thus it must be written between single quotes to be excluded from being parsed as a format
	// pattern
	public static final DateTimeFormatter ISO_8601_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/** Status of a completed {@link CheckRun}. */
	public static final String COMPLETED_STATUS = "completed";

	/**
	 * Create a {@link CheckRun.Output} that NEVER includes {@link CheckRun.CheckRunAnnotation}s.
	 *
	 * @see CheckRun.Output
	 */
	public static CheckRun.Output createCheckRunOutputWithoutAnnotations(boolean isVotingEnabled,
			List<TrackedFinding> addedFindingsForVoting, CommitDescriptor sourceCommit, String baseUrl,
			String projectAlias) {

		// The output is built the same way in every branch below; only the summary depends on
		// voting and the finding count.
		CheckRun.Output checkRunOutput = new CheckRun.Output("Added Findings");
		checkRunOutput.setText(getCheckRunOutputDetails(isVotingEnabled, addedFindingsForVoting, sourceCommit, baseUrl,
				projectAlias));
		// An empty array rather than no array, so the output never carries annotations even when
		// findings exist.
		checkRunOutput.setAnnotations(new CheckRun.CheckRunAnnotation[0]);

		if (!isVotingEnabled) {
			checkRunOutput.setSummary("Voting is disabled for this pull request.");
			return checkRunOutput;
		}
		int addedFindingsCountForVoting = addedFindingsForVoting.size();
		// With voting enabled and an empty list, the summary reports no new findings instead of a
		// count of zero.
		if (addedFindingsCountForVoting == 0) {
			checkRunOutput.setSummary("No new findings introduced by this pull request");
			return checkRunOutput;
		}
		String description = "This pull request would introduce " + addedFindingsCountForVoting + " new finding";
		// Pluralizes by count, e.g. 1 gives "1 new finding" and 3 gives "3 new findings".
		checkRunOutput.setSummary(StringUtils.pluralize(description, addedFindingsCountForVoting));
		return checkRunOutput;
	}

	/**
	 * Compose a markdown object containing the message that gets displayed in the "Description" of the check run
	 * results in the PR.
	 */
	private static String getCheckRunOutputDetails(boolean isVotingEnabled, List<TrackedFinding> addedFindings,
			CommitDescriptor sourceCommit, String baseUrl, String projectAlias) {
		// Disabled voting hides details even when findings exist, matching the summary that
		// reports voting as disabled.
		if (addedFindings.isEmpty() || !isVotingEnabled) {
			return "There are no finding details to show.";
		}
		StringBuilder builder = new StringBuilder();
		for (TrackedFinding finding : addedFindings) {
			// Assumes every finding has a text region location; any other location type throws a
			// ClassCastException.
			TextRegionLocation findingLocation = (TextRegionLocation) finding.getLocation();
			// Each finding becomes one markdown bullet "path#line: message" with a link to its
			// detail page at the source commit.
			builder.append("* ").append(findingLocation.getUniformPath()).append("#")
					.append(findingLocation.getRawStartLine()).append(": ").append(finding.getMessage())
					.append(" [(view in Melnevo)](")
					.append(LinkCreationUtils.createFindingsDetailLink(baseUrl, projectAlias, finding.getId(),
							sourceCommit))
					.append(")").append('\n');
		}
		return builder.toString();
	}

	/**
	 * Converts a list of Melnevo {@link TrackedFinding}s to a list of {@link CheckRun.CheckRunAnnotation}s which
	 * Github understands.
	 */
	public static List<CheckRun.CheckRunAnnotation> createAnnotations(List<TrackedFinding> findings) {
		List<CheckRun.CheckRunAnnotation> annotations = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// Same cast as in the details text, so findings without a text region location cannot
			// be annotated.
			TextRegionLocation findingLocation = (TextRegionLocation) finding.getLocation();
			CheckRun.CheckRunAnnotation annotation = new CheckRun.CheckRunAnnotation(findingLocation.getUniformPath(),
					finding.getMessage());
			annotation.setStartLine(findingLocation.getRawStartLine());
			annotation.setEndLine(findingLocation.getRawEndLine());
			// Only yellow findings become warnings; every other assessment, including red, is
			// reported as a failure.
			if (finding.getAssessment() == ETrafficLightColor.YELLOW) {
				annotation.setAnnotationLevel(ANNOTATION_LEVEL_WARNING);
			} else {
				annotation.setAnnotationLevel(ANNOTATION_LEVEL_FAILURE);
			}
			annotations.add(annotation);
		}
		return annotations;
	}

}
