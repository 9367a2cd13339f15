package com.melnevo.index.tracking;

import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Utils for Finding delta tracking
 */
public class FindingDeltaUtils {

	/**
	 * Normalizes a finding message by removing any non-letter characters. This helps with cases where findings are
	 * deleted or added to an element which results in numbering changing (e.g. clone detection).
	 */
	public static String getNormalizedFindingMessage(IndexFinding finding) {
		String message = finding.getMessage();
		// A finding without message normalizes to the empty string rather than failing.
		if (message == null) {
			return "";
		}
		// Architecture Conformance messages are kept verbatim; all others are reduced to letters,
		// e.g. "Clone 3 of 5" becomes "cloneof".
		if (!finding.getGroupName().equals("Architecture Conformance")) {
			message = message.replaceAll("[^a-zA-Z]+", "").toLowerCase();
		}
		return message;
	}
}
