package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Resolution of a task within an issue tracking system. */
@ExportToJavaScript
public enum ETaskResolution {
	/** Not yet resolved */
	NONE,
	/** Task has been fixed */
	FIXED,
	/** Task will never be fixed */
	INFEASIBLE,
	/** Task might be feasible but is not within the effort budget of this task. */
	TOO_MUCH_EFFORT;

	/** Human-readable name, like "Too much effort". */
	private final String readableName;

	/** Constructor. */
	ETaskResolution() {
		// Derived from the constant name, so TOO_MUCH_EFFORT gives "too much effort" and then "Too
		// much effort". Renaming a constant changes its displayed text.
		readableName = StringUtils.capitalize(name().replace('_', ' ').toLowerCase());
	}

	/** Return the human-readable name of this enum value. */
	public String getReadableName() {
		return readableName;
	}
}
