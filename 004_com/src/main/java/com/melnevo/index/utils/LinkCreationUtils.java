package com.melnevo.index.utils;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Helper functions to create links to Melnevo.
 */
public class LinkCreationUtils {

	/**
	 * @return a URL for viewing all findings that differ between the two given commits, for the Melnevo project with
	 * the given project alias. This URL targets the delta perspective.
	 * @param baseUrl          Base URL for Melnevo
	 * @param firstCommit      Commit the delta starts from.
	 * @param lastCommit       Commit the delta ends at.
	 * @param mergeRequestMode If this is set to {@code true}, the link additionally requests merge findings to be
	 *                         shown.
	 */
	public static String createDeltaPerspectiveLink(String baseUrl, CommitDescriptor firstCommit, CommitDescriptor
			lastCommit, String projectAlias, boolean mergeRequestMode) {
		// No separator is added between baseUrl and the path, so baseUrl must end with "/". The
		// alias and commits are concatenated without URL encoding.
		String result = baseUrl + "delta.html#findings/" + projectAlias + "/?from=" + firstCommit
				.toServiceCallFormat() + "&to=" + lastCommit.toServiceCallFormat();

		// The flag is only ever appended, never set to false, so omitting it leaves the page
		// default in effect.
		if (mergeRequestMode) {
			result += "&showMergeFindings=true";
		}

		return result;
	}

	/**
	 * @return a URL for viewing the details of a single finding.
	 * @param baseUrl      Base URL for Melnevo
	 * @param projectAlias alias of the project
	 * @param findingsId   id of the finding
	 * @param commit       the commit which the finding should be shown for.
	 */
	public static String createFindingsDetailLink(String baseUrl, String projectAlias, String findingsId,
												  CommitDescriptor commit) {
		// The commit is passed as "t", e.g. "...?id=abc&t=" followed by the commit's service-call
		// format.
		return baseUrl + "findings.html#details/" + projectAlias + "/?id=" + findingsId + "&t=" +
				commit.toServiceCallFormat();
	}

	/**
	 * @return a link to a badge for creating an image href.
	 */
	public static String createStaticFindingsBadgeUrl(String baseUrl, int addedFindings, int inChangedCodeFindings, int
			removedFindings) {
		// Counts are written as plain decimal ints, e.g. added=3, changed=0, removed=-1 pass
		// through unchanged, negatives included.
		return baseUrl + "api/badges/findings/static/png?added=" + addedFindings + "&changed=" + inChangedCodeFindings +
				"&removed=" + removedFindings;
	}
}
