package com.melnevo.service.testgap.table;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Enum containing all test gap values/figures possible.
 */
@ExportToJavaScript
public enum ETgaFigure {

	/** Indicates the test gap state of a file. */
	TEST_GAP_STATES("Test Gap", "Overview of all test gap states",
			"{red} untested additions, {orange} untested changes, {green} tested changes, {gray} no change"),

	/** Indicates the number of test gaps. */
	NUMER_OF_TEST_GAPS("# Test Gaps", "The number of test gaps", "{red} test gaps"),

	/** Indicates the execution states of code. */
	EXECUTION_STATES("Execution", "The parts of the system executed during the tests",
			"{green} executed, {gray} not executed"),

	/** Indicates the churn states of a file. */
	TEST_GAP_CHURN("Churn", "The code churn", "{red} additions, {orange} changes"),

	/**
	 * The lone semicolon ends the constant list, so a new figure can be added above it without
	 * touching any other line.
	 */
	;

	/** The display name identifying the metrics (to display) */
	private final String displayName;

	/** The description of the metrics */
	private final String description;

	/** The tooltip template of the metrics */
	private final String tooltipTemplate;

	/** Constructor */
	private ETgaFigure(String displayName, String description, String tooltipTemplate) {
		// The placeholders in braces, such as {red} and {gray}, stay in the template as they are;
		// this enum never fills them in.
		this.displayName = displayName;
		this.description = description;
		this.tooltipTemplate = tooltipTemplate;
	}

	/** @see #displayName */
	public String getDisplayName() {
		return displayName;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #tooltipTemplate */
	public String getTooltipTemplate() {
		return tooltipTemplate;
	}
}
