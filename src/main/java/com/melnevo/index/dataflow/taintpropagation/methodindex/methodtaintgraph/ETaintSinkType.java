package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

/** The kinds of taint sinks: statements where tainted (outside) data does harm. */
public enum ETaintSinkType {

	/** Tainted data in dynamic SQL. */
	SQL_INJECTION("SQL Injection",
			"Data from outside the system reaches a dynamic SQL statement unchecked, which allows SQL injection."),

	/** Database accesses whose target depends on user input. */
	USER_DEPENDENT_DB_ACCESS("User-dependent Database Access",
			"The database table or clause accessed depends on data from outside the system, which allows access to unintended data."),

	/** Calls of modules, programs or methods whose name is tainted. */
	GENERIC_MODULE_EXECUTION("Generic Module Execution",
			"The name of an executed module, program or method depends on data from outside the system, which allows executing unintended code."),

	/** Tainted data in generated ABAP code. */
	ABAP_COMMAND_INJECTION("ABAP Command Injection",
			"Data from outside the system reaches generated ABAP code unchecked, which allows injecting ABAP commands."),

	/** Tainted data in operating system commands. */
	OS_COMMAND("OS Command Injection",
			"Data from outside the system reaches an operating system command unchecked, which allows injecting commands."),

	/** Tainted data in file names (directory traversal). */
	FILENAME("Directory Traversal",
			"A file name depends on data from outside the system unchecked, which allows access to files outside the intended directory."),

	/** Other sinks (e.g. output of tainted data). */
	OTHER("Other",
			"Data from outside the system reaches a sensitive statement unchecked.");

	/** The readable name. */
	private final String readableName;

	/** The description of the findings for this sink type. */
	private final String findingDescription;

	/** Constructor. */
	ETaintSinkType(String readableName, String findingDescription) {
		this.readableName = readableName;
		this.findingDescription = findingDescription;
	}

	/** Returns the description of the findings for this sink type. */
	public String getFindingDescription() {
		return findingDescription;
	}

	/** Returns the readable name. */
	@Override
	public String toString() {
		return readableName;
	}
}
