package com.melnevo.index.dashboard;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The type of access a user can have on a given dashboard.
 */
@ExportToJavaScript
public enum EDashboardAccessRight {

	/** The user may view the dashboard but not edit it. */
	READ,

	/** The user may view the dashboard and edit/delete it. */
	READ_WRITE;

	/** Returns whether this access right includes the given one. */
	public boolean includes(EDashboardAccessRight other) {
		// READ_WRITE covers both rights. READ covers only READ.
		switch (this) {
			case READ_WRITE:
				return true;
			default:
				return this == other;
		}
	}
}
