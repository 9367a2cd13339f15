/*
 * Bundles everything needed to annotate one merge request: finding deltas, commits, merge base,
 * test gap counters, impacted spec items and commit alerts. Two views of the added findings, one
 * for voting and one for line comments, both read the relevant findings delta. Each view applies
 * its own flag and, when set, keeps only findings assessed RED. The badge builders turn the
 * relevant delta, the test gap counters and the spec item count into image URLs through the link
 * provider. One emits inline linked images and the other a bulleted list for Bitbucket Cloud.
 */
package com.melnevo.index.merge_request;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * This class is an input to a MergeRequestAnnotator and contains the commit deltas
 * used by build reports and comments.
 */
public class MergeRequestAnnotationInput {

	// Commit deltas for source branches
	public final FindingDelta findingsDelta;
	/**
	 * Feeds all added-findings lists and the findings badge counts; the public findingsDelta is
	 * not read by any method here.
	 */
	private final FindingDelta relevantFindingsDelta;
	private final boolean ignoreYellowFindingsForVotes;
	private final boolean ignoreYellowFindingsForComments;
	private final boolean isFindingsBadgeEnabled;
	public final CommitDescriptor sourceCommit;
	public final CommitDescriptor targetCommit;
	public final MergeBaseInfo mergeBase;
	public final MergeRequest mergeRequest;
	public final ImpactedSpecItemsDelta impactedSpecItemsDelta;
	/**
	 * May be null, in which case both badge builders leave out the test gap badge.
	 */
	public final CounterSet<ETestGapState> testGapStates;
	public final List<CommitAlerts> commitAlerts;

	/**
	 * Creates all required inputs for merge request annotation.
	 *
	 * @see MergeRequestAnnotationInput
	 */
	public MergeRequestAnnotationInput(
			FindingDelta findingsDelta, FindingDelta relevantFindingsDelta,
			boolean ignoreYellowFindingsForVotes, boolean ignoreYellowFindingsForComments, boolean isFindingsBadgeEnabled,
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit, MergeBaseInfo mergeBase,
			MergeRequest mergeRequest, ImpactedSpecItemsDelta impactedSpecItemsDelta,
			CounterSet<ETestGapState> testGapStates, List<CommitAlerts> commitAlerts) {
		this.findingsDelta = findingsDelta;
		this.relevantFindingsDelta = relevantFindingsDelta;
		this.ignoreYellowFindingsForVotes = ignoreYellowFindingsForVotes;
		this.ignoreYellowFindingsForComments = ignoreYellowFindingsForComments;
		this.isFindingsBadgeEnabled = isFindingsBadgeEnabled;
		this.sourceCommit = sourceCommit;
		this.targetCommit = targetCommit;
		this.mergeBase = mergeBase;
		this.mergeRequest = mergeRequest;
		this.impactedSpecItemsDelta = impactedSpecItemsDelta;
		this.testGapStates = testGapStates;
		this.commitAlerts = commitAlerts;
	}

	public List<TrackedFinding> getAddedFindingsForVoting() {
		return getRelevantAddedFindings(ignoreYellowFindingsForVotes);
	}

	public List<TrackedFinding> getAddedFindingsForLineComments() {
		return getRelevantAddedFindings(ignoreYellowFindingsForComments);
	}

	/**
	 * Example: with added findings assessed RED, YELLOW, RED and the flag set, the two RED ones
	 * are returned; any non-RED assessment is dropped. With the flag unset, the delta's list is
	 * returned unfiltered.
	 */
	private List<TrackedFinding> getRelevantAddedFindings(boolean ignoreYellowFindings) {
		List<TrackedFinding> relevantAddedFindings = relevantFindingsDelta.getAddedFindings();
		if (ignoreYellowFindings) {
			return CollectionUtils.filter(relevantAddedFindings,
					finding -> finding.getAssessment() == ETrafficLightColor.RED);
		}
		return relevantAddedFindings;
	}

	/**
	 * Every image is wrapped in a link to the merge request details page. The order is logo,
	 * findings, test gap, then requirements, and the logo is always present.
	 */
	public String buildMergeBadgesAsMarkdown(MelnevoProjectLinkProvider linkProvider,
			boolean showRequirementsBadge) {
		StringBuilder builder = new StringBuilder();
		String linkText = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
		appendMarkdownImage(builder, "Melnevo's logo", linkProvider.createMelnevoLogoLink(), linkText);
		if (isFindingsBadgeEnabled) {
			String findingsBadgeUrl = linkProvider.createStaticFindingsBadgeUrl(
					relevantFindingsDelta.getNumberOfAddedFindings(),
					relevantFindingsDelta.getNumberOfFindingsInChangedCode(),
					relevantFindingsDelta.getNumberOfRemovedFindings());
			appendMarkdownImage(builder, getAltText(relevantFindingsDelta), findingsBadgeUrl, linkText);
		}
		if (testGapStates != null) {
			// The test gap badge gets both the computed ratio and the three raw counts of tested
			// churn, untested changes and untested additions.
			double ratio = TgaAggregationUtils.calculateRatio(false, testGapStates);
			String tgaBadgeUrl = linkProvider.createStaticTgaBadgeUrl(ratio,
					testGapStates.getValue(ETestGapState.TESTED_CHURN),
					testGapStates.getValue(ETestGapState.UNTESTED_CHANGE),
					testGapStates.getValue(ETestGapState.UNTESTED_ADDITION));
			appendMarkdownImage(builder, getAltText(testGapStates), tgaBadgeUrl, linkText);
		}
		// impactedSpecItemsDelta is only dereferenced when this flag is set.
		if (showRequirementsBadge) {
			appendMarkdownImage(builder, getAltText(impactedSpecItemsDelta),
					linkProvider.createStaticSpecItemsBadgeUrl(impactedSpecItemsDelta.size()), linkText);
		}
		return builder.toString();
	}

	/**
	 * Unlike the inline variant, the images here are not links. Each badge is its own "- " list
	 * item ending in a space and newline, and the details link comes last as a separate item.
	 */
	public String buildMergeBadgesAsMarkdownTableBitbucketCloud(
			MelnevoProjectLinkProvider linkProvider, boolean showRequirementsBadge) {
		StringBuilder builder = new StringBuilder();
		builder.append("- ![Melnevo](" + linkProvider.createMelnevoLogoLink() + ") \n");
		if (isFindingsBadgeEnabled) {
			String findingsBadgeUrl = linkProvider.createStaticFindingsBadgeUrl(
					relevantFindingsDelta.getNumberOfAddedFindings(),
					relevantFindingsDelta.getNumberOfFindingsInChangedCode(),
					relevantFindingsDelta.getNumberOfRemovedFindings());
			builder.append("- ![Findings](" + findingsBadgeUrl + ") \n");
		}
		if (testGapStates != null) {
			double ratio = TgaAggregationUtils.calculateRatio(false, testGapStates);
			String tgaBadgeUrl = linkProvider.createStaticTgaBadgeUrl(ratio,
					testGapStates.getValue(ETestGapState.TESTED_CHURN),
					testGapStates.getValue(ETestGapState.UNTESTED_CHANGE),
					testGapStates.getValue(ETestGapState.UNTESTED_ADDITION));
			builder.append("- ![Test Gap Analysis](" + tgaBadgeUrl + ") \n");
		}
		if (showRequirementsBadge) {
			String specItemsUrl = linkProvider.createStaticSpecItemsBadgeUrl(impactedSpecItemsDelta.size());
			builder.append("- ![Requirements](" + specItemsUrl + ") \n");
		}
		String linkText = linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
		builder.append("- [(Open in Melnevo)](" + linkText + ") \n");
		return builder.toString();
	}

	/**
	 * Example: alt "x", target "a", link "b" appends "[![x](a)](b)   "; the trailing spaces
	 * separate images on the same line.
	 */
	private static void appendMarkdownImage(StringBuilder builder, String altText, String linkTarget, String linkText) {
		builder.append("[![").append(altText).append("](").append(linkTarget).append(")](").append(linkText)
				.append(")   ");
	}

	/**
	 * Example: 2 added, 1 in changed code and 0 removed gives "2 added, 1 in changed code, 0
	 * removed".
	 */
	private static String getAltText(FindingDelta unflaggedFindings) {
		return String.format("%d added, %d in changed code, %d removed", unflaggedFindings.getNumberOfAddedFindings(),
				unflaggedFindings.getNumberOfFindingsInChangedCode(), unflaggedFindings.getNumberOfRemovedFindings());
	}

	/**
	 * Example: a delta of size 5 gives "5 affected specification items".
	 */
	private static String getAltText(ImpactedSpecItemsDelta impactedRequirementsDelta) {
		return impactedRequirementsDelta.size() + " affected specification items";
	}

	private static String getAltText(CounterSet<ETestGapState> testGapStates) {
		return TgaAggregationUtils.getTestGapsFormatted(testGapStates);
	}

	public String createMergeRequestDetailsLink(MelnevoCommitLinkProvider linkProvider) {
		return linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
	}
}
