package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The different categories of analysis tools.
 */
@ExportToJavaScript
public enum EAnalysisToolCategory {

	/** Category for built-in tools */
	INTERNAL("Built-in tools"),

	/** Refers to static source-code based analysis */
	STATIC_SOURCE_CODE_ANALYSIS("Static analysis (source code based)"),

	/** Refers to warnings issued by a compiler */
	COMPILER_WARNINGS("Compiler Warnings"),

	/** Refers to static analysis byte-code code based */
	STATIC_BYTE_CODE_ANALYSIS("Static analysis (byte-code code based)"),

	/** Category for test coverage tools (i.e. coverage data tools) */
	TEST_COVERAGE("Test coverage");

	/** Human readable name. */
	private final String name;

	/** Constructor */
	private EAnalysisToolCategory(String name) {
		// The stored name is display text, separate from the constant name, e.g. "Built-in tools"
		// for INTERNAL.
		this.name = name;
	}

	/** Returns the name */
	public String getName() {
		return name;
	}
}
