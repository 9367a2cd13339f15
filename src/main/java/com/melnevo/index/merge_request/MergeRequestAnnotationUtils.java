package com.melnevo.index.merge_request;

import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides utility methods for MergeRequest information updated by {@code Annotators}.
 */
public class MergeRequestAnnotationUtils {

	/**
	 * Checks whether the description of the merge request contains a warning that a comment limit has been exceeded.
	 */
	public static boolean descriptionContainsCommentLimitWarning(String description) {
		// Digits and URLs are stripped so the stored warning matches whatever finding count and
		// link were inserted. For example, "There are 42 added findings" becomes "There are  added
		// findings".
		String strippedDescription = description.replaceAll("\\d+", "").replaceAll(
				"http[s]?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]",
				"");

		String expectedWarning = "\nThere are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings details.\n\n";
		// Replace placeholders in normalized warning string
		expectedWarning = expectedWarning.replaceAll("%s", "").trim();

		return strippedDescription.contains(expectedWarning);
	}

	/**
	 * Calls
	 * {@link #updateDescription(String, String, String, String, Pattern, boolean, CollectionUtils.ConsumerWithTwoExceptions)}
	 * with a pattern matching the markers and everything between them.
	 */
	public static void updateDescription(String oldDescription, String melnevoBadges,
			String startMarker, String endMarker, boolean badgeAtTopPosition,
			CollectionUtils.ConsumerWithTwoExceptions<String, ServiceCallException, StorageException> updateDescription)
			throws ServiceCallException, StorageException {

		Pattern oldBadgesPattern = Pattern.compile(
				Pattern.quote(startMarker.trim()) + ".*" + Pattern.quote(endMarker.trim()) + "\\s*", Pattern.DOTALL);

		updateDescription(oldDescription, melnevoBadges, startMarker, endMarker, oldBadgesPattern, badgeAtTopPosition,
				updateDescription);
	}

	/**
	 * Compares the old description with a newly compiled description; if an update is required, the callback is called
	 * with the new description.
	 */
	public static void updateDescription(String oldDescription, String melnevoBadges,
			String startMarker, String endMarker, Pattern oldBadgesPattern, boolean badgeAtTopPosition,
			CollectionUtils.ConsumerWithTwoExceptions<String, ServiceCallException, StorageException> updateDescription)
			throws ServiceCallException, StorageException {
		// A null description is treated as empty so the pattern and the comparison can still run.
		if (oldDescription == null) {
			oldDescription = "";
		}

		String oldDescriptionWithRemovedBadge = oldBadgesPattern.matcher(oldDescription).replaceAll("");
		String newDescription;
		// With no badges, the old block is only removed and the rest is left untrimmed.
		if (!StringUtils.isEmpty(melnevoBadges)) {
			newDescription = getMergeRequestDescriptionWithBadge(oldDescriptionWithRemovedBadge.trim(),
					startMarker + "\n\n" + melnevoBadges + "\n\n" + endMarker, badgeAtTopPosition);
		} else {
			newDescription = oldDescriptionWithRemovedBadge;
		}

		// The comparison ignores leading and trailing whitespace, so the callback only runs on a
		// real content change.
		if (!newDescription.trim().equals(oldDescription.trim())) {
			updateDescription.accept(newDescription);
		}
	}

	/**
	 * Produces a description for a merge request containing a warning about a fixed comment limit and the declared
	 * markers.
	 */
	public static String compileDescriptionWithLimitCommentWarning(String commentLimitWarningExceededMessage,
			String oldDescription, String startMarker, String endMarker, boolean badgeAtTopPosition) {
		int indexEndMarker = oldDescription.indexOf(endMarker);

		StringBuilder descriptionBuilder = new StringBuilder();

		// A warning is only inserted when both markers are present, and it goes right before the
		// end marker.
		if (oldDescription.contains(startMarker) && indexEndMarker > -1) {
			descriptionBuilder.append(oldDescription, 0, indexEndMarker);
			descriptionBuilder.append(commentLimitWarningExceededMessage);
			descriptionBuilder.append(oldDescription.substring(indexEndMarker));
			return descriptionBuilder.toString();
		} else {
			// Without markers, a new block of markers enclosing the warning message is added.
			descriptionBuilder.append(startMarker);
			descriptionBuilder.append(commentLimitWarningExceededMessage);
			descriptionBuilder.append(endMarker);
			return getMergeRequestDescriptionWithBadge(oldDescription, descriptionBuilder.toString(), badgeAtTopPosition);
		}

	}

	/**
	 * Cuts the given markers and their contents out of a Merge Request description.
	 */
	public static void cutMelnevoMarkersFromDescription(String description, String startMarker, String endMarker,
			CollectionUtils.ConsumerWithTwoExceptions<String, ServiceCallException, StorageException> updateDescription)
			throws ServiceCallException, StorageException {
		// Passing null badges takes the removal-only branch of updateDescription.
		updateDescription(description, null, startMarker, endMarker, false, updateDescription);
	}

	/**
	 * Version of
	 * {@link #cutMelnevoMarkersFromDescription(String, String, String, CollectionUtils.ConsumerWithTwoExceptions)}
	 * where the pattern matching the old badges is provided.
	 */
	public static void cutMelnevoMarkersFromDescription(String description, String startMarker, String endMarker, Pattern oldBadgesPattern,
			CollectionUtils.ConsumerWithTwoExceptions<String, ServiceCallException, StorageException> updateDescription)
			throws ServiceCallException, StorageException {
		updateDescription(description, null, startMarker, endMarker, oldBadgesPattern, false,
				updateDescription);
	}

	/* Private methods */
	private static String getMergeRequestDescriptionWithBadge(String description, String melnevoBadgesWithMarkers,
			boolean badgeAtTopPosition) {
		if (badgeAtTopPosition) {
			// Two newlines separate the badge block from the description, which keeps the two
			// apart as Markdown paragraphs.
			return melnevoBadgesWithMarkers + "\n\n" + description;
		} else {
			return description + "\n\n" + melnevoBadgesWithMarkers;
		}
	}
}
