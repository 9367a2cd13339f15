package com.melnevo.index.merge_request.critical_changes;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Combines data for all critical changes that happen in a merge request.
 */
@IndexValueClass
public record MergeRequestCriticalChangeInfo(@JsonProperty("criticalChanges")
											 Set<MergeRequestCriticalChange> criticalChanges) implements Serializable {

	/**
	 * The set removes duplicate critical changes by record equality, which compares both the badge
	 * entry and the location list.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

}
