package org.solmerio.engine.abap.codeinspector;

/**
 * The test classes of SAP's Code Inspector whose results are read. The names
 * are the names of the test classes; results of other tests use
 * {@link #UNKNOWN_TEST}.
 */
public enum ECodeInspectorTestType {

	/** Naming conventions. */
	CL_CI_TEST_ABAP_NAMING,

	/** Naming conventions (newer test). */
	CL_CI_TEST_ABAP_NAMING_NEW,

	/** Extended program check. */
	CL_CI_TEST_EXTENDED_CHECK,

	/** Base of the extended program check; reported as {@link #CL_CI_TEST_EXTENDED_CHECK}. */
	CL_CI_TEST_EXTENDED_CHECK_BASE,

	/** Procedural metrics. */
	CL_CI_TEST_METRIC_PROC,

	/** Syntax check. */
	CL_CI_TEST_SYNTAX_CHECK,

	/** Check of value parameters. */
	CL_CI_TEST_VALUE_PARAMETER,

	/** Any test not listed here. */
	UNKNOWN_TEST;

	/** Returns whether this is the extended program check (or its base test). */
	public boolean isExtendedCheck() {
		return this == CL_CI_TEST_EXTENDED_CHECK || this == CL_CI_TEST_EXTENDED_CHECK_BASE;
	}
}
