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

/**
 * Helper methods for creating {@link CheckRun GitHub Check Runs}.
 */
public class CheckRunUtils {

	/** Annotation level for failures */
	public static final String ANNOTATION_LEVEL_FAILURE = "failure";

	/** Annotation level for warnings */
	public static final String ANNOTATION_LEVEL_WARNING = "warning";

	/** Conclusion for successful votes */
	public static final String SUCCESS_CONCLUSION = "success";

	/** Conclusion for failed votes */
	public static final String ACTION_REQUIRED_CONCLUSION = "action_required";

	/** ISO 8601 date format for the GitHub API */
	public static final DateTimeFormatter ISO_8601_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/** The constant for the status COMPLETED */
	public static final String COMPLETED_STATUS = "completed";

	/**
	 * Creates a check run output for a check run without annotations.
	 *
	 * @param addedFindingsForVoting - for which to get links.
	 * @param sourceCommit           - for which to get links.
	 * @param baseUrl                - for which to get links.
	 * @param projectAlias           - for which to get links.
	 */
	public static CheckRun.Output createCheckRunOutputWithoutAnnotations(List<TrackedFinding> addedFindingsForVoting,
			CommitDescriptor sourceCommit, String baseUrl, String projectAlias) {

		// The title is fixed; only summary and text vary with the number of added findings.
		CheckRun.Output checkRunOutput = new CheckRun.Output("Added Findings");
		checkRunOutput.setText(getCheckRunOutputDetails(addedFindingsForVoting, sourceCommit, baseUrl, projectAlias));
		// An empty array rather than none, so the output always carries an annotations list even
		// when findings are reported only in the text.
		checkRunOutput.setAnnotations(new CheckRun.CheckRunAnnotation[0]);

		int addedFindingsCountForVoting = addedFindingsForVoting.size();
		// With no added findings the summary says so and skips pluralizing a count of zero.
		if (addedFindingsCountForVoting == 0) {
			checkRunOutput.setSummary("No new findings introduced by this pull request");
			return checkRunOutput;
		}

		String description = "This pull request would introduce " + addedFindingsCountForVoting + " new finding";
		// For example, 1 yields "1 new finding" and 3 yields "3 new findings".
		checkRunOutput.setSummary(StringUtils.pluralize(description, addedFindingsCountForVoting));

		return checkRunOutput;
	}

	/** Builds the details view of the check run */
	private static String getCheckRunOutputDetails(List<TrackedFinding> addedFindings, CommitDescriptor sourceCommit,
			String baseUrl, String projectAlias) {
		// An empty list gets a placeholder sentence so the details text is never blank.
		if (addedFindings.isEmpty()) {
			return "There are no finding details to show.";
		}
		StringBuilder builder = new StringBuilder();
		for (TrackedFinding finding : addedFindings) {
			// Every finding is assumed to have a text region location; any other location type
			// makes this cast throw.
			TextRegionLocation findingLocation = (TextRegionLocation) finding.getLocation();
			// Each finding becomes one Markdown list item, such as "* src/A.java#12: message
			// [(view in Melnevo)](link)", linked at the source commit.
			builder.append("* ").append(findingLocation.getUniformPath()).append("#")
					.append(findingLocation.getRawStartLine()).append(": ").append(finding.getMessage())
					.append(" [(view in Melnevo)](")
					.append(LinkCreationUtils.createFindingsDetailLink(baseUrl, projectAlias, finding.getId(),
							sourceCommit))
					.append(")").append('\n');

		}
		return builder.toString();
	}

	/** Builds the annotations for this check run */
	public static List<CheckRun.CheckRunAnnotation> createAnnotations(List<TrackedFinding> findings) {
		List<CheckRun.CheckRunAnnotation> annotations = new ArrayList<>();

		for (TrackedFinding finding : findings) {
			TextRegionLocation findingLocation = (TextRegionLocation) finding.getLocation();
			// One annotation per finding, spanning its raw start to raw end line.
			CheckRun.CheckRunAnnotation annotation = new CheckRun.CheckRunAnnotation(findingLocation.getUniformPath(),
					finding.getMessage());

			annotation.setStartLine(findingLocation.getRawStartLine());
			annotation.setEndLine(findingLocation.getRawEndLine());

			// Only yellow findings become warnings; every other assessment, red included, is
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
