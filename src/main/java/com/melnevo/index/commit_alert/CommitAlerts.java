package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * List of alerts for a single commit together with the checks already executed on the commit. See {@link CommitAlert}
 * for more information on the contents of the alerts.
 */
public class CommitAlerts extends CommitAssociatedObjectBase {

	/**
	 * Stored in CommitAlertIndex, so serialized field changes affect existing entries.
	 */
	private static final long serialVersionUID = 1L;

	/** The alerts on this commit. */
	@JsonProperty("alerts")
	private final List<CommitAlert> alerts = new ArrayList<>();

	/** The checks already executed on this commit. We track those to avoid double-checking the same commit. */
	@JsonProperty("executedChecks")
	private final Set<String> executedChecks = new HashSet<>();

	/** Full constructor. */
	public CommitAlerts(CommitDescriptor commit) {
		// Starts with no alerts and no executed checks.
		super(commit);
	}

	/** Returns the number of alerts */
	public int getAlertCount() {
		return alerts.size();
	}

	/** Returns the alerts on the commit. */
	public UnmodifiableList<CommitAlert> getCommitAlerts() {
		// Callers get a read-only view and must add alerts through addAlert.
		return CollectionUtils.asUnmodifiable(alerts);
	}

	/** Adds an alert for the commit. */
	public void addAlert(CommitAlert commitAlert) {
		// Duplicates are not filtered; repeated runs are kept from adding alerts again by the
		// executed checks set.
		alerts.add(commitAlert);
	}

	/** Returns whether the given check has already been executed on this commit. */
	public boolean hasBeenExecuted(String check) {
		return executedChecks.contains(check);
	}

	/** Marks the given check as executed on this commit. */
	public void setExecuted(String check) {
		// Adding the same check name twice has no effect because the checks are kept in a set.
		executedChecks.add(check);
	}

}
