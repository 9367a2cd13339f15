// Stand-in for com.polarion.alm.ws.client.types.tracker.FieldDiff of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types.tracker;

/** The change of one field of a work item in one revision: the values added to and removed from the field. */
public class FieldDiff {

	private String fieldName;
	private Object[] added;
	private Object[] removed;

	/** Creates an empty diff. */
	public FieldDiff() {
	}

	/** Creates the diff. */
	public FieldDiff(String fieldName, Object[] added, Object[] removed) {
		this.fieldName = fieldName;
		this.added = added;
		this.removed = removed;
	}

	/** Returns the name of the changed field. */
	public String getFieldName() {
		return fieldName;
	}

	/** Returns the added values (empty if none). */
	public Object[] getAdded() {
		// Null gives empty here, for removed too; the web-service bean returns null.
		if (added == null) {
			return new Object[0];
		}
		return added;
	}

	/** Returns the removed values (empty if none). */
	public Object[] getRemoved() {
		if (removed == null) {
			return new Object[0];
		}
		return removed;
	}
}
