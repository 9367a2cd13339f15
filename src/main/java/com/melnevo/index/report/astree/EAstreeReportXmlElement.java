package com.melnevo.index.report.astree;

import java.util.HashMap;
import java.util.Map;

/**
 * The elements of an Astrée XML report that are read. The constant names are the upper-case
 * element names.
 */
public enum EAstreeReportXmlElement {

	/** An alarm raised by the analysis. */
	ALARM_MESSAGE,

	/** An error raised by the analysis. */
	ERROR_MESSAGE,

	/** A line of the text of an alarm or error. */
	TEXTLINE,

	/** An analyzed function. */
	FUNCTION,

	/** An analyzed file. */
	FILE,

	/** A location in a file. */
	LOCATION,

	/** The type of alarms. */
	ALARM_TYPE,

	/** The category of alarm types. */
	ALARM_CATEGORY,

	/** The description of a rule. */
	RULE_DESCRIPTION,

	/** The description of a check. */
	CHECK_DESCRIPTION,

	/** A rule (of a coding standard). */
	RULE,

	/** A check belonging to a rule. */
	CHECK;

	/** Lookup of the constants by name. */
	public static final Lookup VALUES = new Lookup();

	/** Lookup of the constants by name that, unlike {@link #valueOf(String)}, tolerates unknown names. */
	public static final class Lookup {

		/** The constants by name. */
		private final Map<String, EAstreeReportXmlElement> byName = new HashMap<>();

		/** Constructor. */
		private Lookup() {
			for (EAstreeReportXmlElement element : EAstreeReportXmlElement.values()) {
				byName.put(element.name(), element);
			}
		}

		/** Returns the constant with the name or <code>null</code> if there is none. */
		public EAstreeReportXmlElement valueOf(String name) {
			return byName.get(name);
		}
	}
}
