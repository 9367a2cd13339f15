// Stand-in for com.polarion.alm.ws.client.types.tracker.Change of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types.tracker;

import java.util.Calendar;

/** One entry of the history of a work item: the revision, its date, whether it created the item, and the field diffs. */
public class Change {

	private String revision;
	private Calendar date;
	private boolean creation;
	private FieldDiff[] diffs;

	/** Creates an empty change. */
	public Change() {
	}

	/** Creates the change. */
	public Change(String revision, Calendar date, boolean creation, FieldDiff[] diffs) {
		this.revision = revision;
		this.date = date;
		this.creation = creation;
		this.diffs = diffs;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the date of the change. */
	public Calendar getDate() {
		return date;
	}

	/** Returns whether this change created the work item. */
	public boolean isCreation() {
		return creation;
	}

	/** Returns the diffs of the changed fields (empty if none). */
	public FieldDiff[] getDiffs() {
		// Null gives an empty array here; the web-service bean returns null.
		if (diffs == null) {
			return new FieldDiff[0];
		}
		return diffs;
	}
}
