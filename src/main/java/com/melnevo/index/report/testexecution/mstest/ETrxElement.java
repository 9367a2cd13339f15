package com.melnevo.index.report.testexecution.mstest;

/** The elements of an MSTest result file (TRX) that are read; matched ignoring case. */
public enum ETrxElement {

	/** The document element. */
	TESTRUN,

	/** Definition of a unit test, carrying its id. */
	UNITTEST,

	/** The class and method of a unit test definition. */
	TESTMETHOD,

	/** The result of one test execution. */
	UNITTESTRESULT,

	/** The error information (message and stack trace) of a result. */
	ERRORINFO
}
