package com.melnevo.index.report.testexecution.mstest;

/** The attributes of an MSTest result file (TRX) that are read. */
public enum ETrxAttribute {

	/** The id of a unit test definition. */
	id,

	/** The class of a test method (assembly-qualified, separated by comma). */
	className,

	/** The name of a test method. */
	name,

	/** The id of the unit test a result belongs to. */
	testId,

	/** The outcome of a result, e.g. Passed or Failed. */
	outcome,

	/** The duration of a result (hh:mm:ss.fffffff). */
	duration
}
