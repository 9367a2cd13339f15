package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

/** The kinds of taint sinks: statements where tainted (outside) data does harm. */
public enum ETaintSinkType {

	/** Tainted data in dynamic SQL. */
	SQL_INJECTION("SQL Injection"),

	/** Database accesses whose target depends on user input. */
	USER_DEPENDENT_DB_ACCESS("User-dependent Database Access"),

	/** Calls of modules, programs or methods whose name is tainted. */
	GENERIC_MODULE_EXECUTION("Generic Module Execution"),

	/** Tainted data in generated ABAP code. */
	ABAP_COMMAND_INJECTION("ABAP Command Injection"),

	/** Tainted data in operating system commands. */
	OS_COMMAND("OS Command Injection"),

	/** Tainted data in file names (directory traversal). */
	FILENAME("Directory Traversal"),

	/** Other sinks (e.g. output of tainted data). */
	OTHER("Other");

	/** The readable name. */
	private final String readableName;

	/** Constructor. */
	ETaintSinkType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the readable name. */
	@Override
	public String toString() {
		return readableName;
	}
}
