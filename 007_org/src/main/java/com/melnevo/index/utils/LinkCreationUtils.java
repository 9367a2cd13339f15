package com.melnevo.index.utils;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for creating links to Melnevo.
 */
public class LinkCreationUtils {

	/**
	 * Adjust the base URL (public facing URL of Melnevo) to point to the delta perspective.
	 * Returns an empty string if no base URL is given.
	 */
	public static String createDeltaPerspectiveLink(String baseUrl, CommitDescriptor firstCommit,
			CommitDescriptor secondCommit, String groupId, boolean showMergeFindings) {
		// A null base URL yields an empty link rather than a URL built on "null/", so callers can
		// embed the result unconditionally.
		if (baseUrl == null) {
			return "";
		}
		// Ensures exactly one separator before the page name whether or not the configured base
		// URL ends in a slash.
		baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		// The group id is encoded as a path segment because it sits inside the fragment path; the
		// commits go into the option string instead.
		String uri = baseUrl + "delta.html#findings/" + ServiceUtils.encodePathSegment(groupId) +
				ServiceClientUtils
						.createOptionString("from", firstCommit.toServiceCallFormat(),
								"to", secondCommit.toServiceCallFormat());

		// The flag is appended only when true, so links without merge findings keep the shorter
		// form.
		if (showMergeFindings) {
			uri += "&showMergeFindings=true";
		}
		return uri;
	}

	/**
	 * Adjust the base URL (public facing URL of Melnevo) to point to the
	 * issue perspective in order to show the provided issue in Melnevo.
	 */
	public static String createIssuePerspectiveLink(String baseUrl, String itemId, String itemProjectId) {
		// Unlike the delta link, there is no null check here, so callers must supply a base URL.
		baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		return baseUrl + "issues.html#/" + ServiceUtils.encodePathSegment(itemProjectId) + "/" + ServiceUtils
				.encodePathSegment(itemId);
	}

	/**
	 * Adjust the base URL (public facing URL of Melnevo) to point to the
	 * findings detail view of the provided finding id and project.
	 *
	 * @param baseUrl Melnevo URL Base.
	 * @param groupId The project to which the finding belongs.
	 * @param id      The finding id.
	 * @param commit  The commit, may be null.
	 */
	public static String createFindingsDetailLink(String baseUrl, String groupId, String id, CommitDescriptor commit) {
		// Both ids are encoded so that slashes or other reserved characters in them cannot split
		// the fragment path.
		baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");

		String optionString;
		if (commit == null) {
			// Without a commit the "t" option is omitted entirely rather than passed empty.
			optionString = ServiceClientUtils.createOptionString("id", id);
		} else {
			optionString = ServiceClientUtils.createOptionString("id", id, "t", commit.toServiceCallFormat());
		}
		return baseUrl + "findings.html#details/" + ServiceUtils.encodePathSegment(groupId) + optionString;
	}

	/**
	 * Returns the static findings badge URL.
	 */
	public static String createStaticFindingsBadgeUrl(String baseUrl, int added, int changed, int removed) {
		baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		String serviceDescriptorString = "api/badges/findings/static";

		// Counts are appended as plain integers, e.g. 3, 1, 0 gives
		// "?added=3&changed=1&removed=0"; no encoding is needed for digits and a minus sign.
		return baseUrl + serviceDescriptorString + "?added=" + added + "&changed=" + changed + "&removed=" + removed;
	}
}
