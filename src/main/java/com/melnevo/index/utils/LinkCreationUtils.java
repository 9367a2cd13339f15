package com.melnevo.index.utils;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Utility methods for creating links to reference to Melnevo UI pages.
 */
public class LinkCreationUtils {

	/** Creates a link to open the delta perspective directly in a view. */
	public static String createDeltaPerspectiveLink(String baseUrl, CommitDescriptor firstCommit,
			CommitDescriptor lastCommit, String projectAlias, boolean showMergeFindings) {
		// The alias and commit strings are concatenated without URL encoding, so they must already
		// be valid inside a URL fragment.
		String url = baseUrl + "delta.html#findings/" + projectAlias + "/?from="
				+ firstCommit.toServiceCallFormat() + "&to=" + lastCommit.toServiceCallFormat();
		if (showMergeFindings) {
			url += "&showMergeFindings=true";
		}
		return url;
	}

	/** Creates a link to open all findings with a given ID on the given commit. */
	public static String createFindingsDetailLink(String baseUrl, String projectAlias, String findingsId,
			CommitDescriptor commitDescriptor) {
		// The findings ID goes into the link unencoded, like the alias and commit.
		String url = baseUrl + "findings.html#details/" + projectAlias + "/?id=" + findingsId + "&t=" + commitDescriptor.toServiceCallFormat();
		return url;
	}

}
