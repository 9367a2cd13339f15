package org.solmerio.engine.index.shared;

/**
 * The formats of external analysis reports (coverage, findings, test results, ...) that can be
 * uploaded or read from a repository. The constant's name is the format name used in uploads and
 * repository mappings (matched ignoring case).
 */
public enum EReportFormat {

	/** Astrée XML report. */
	ASTREE,

	/** JaCoCo XML coverage report. */
	JACOCO,

	/** Cobertura XML coverage report. */
	COBERTURA,

	/** gcov text coverage report. */
	GCOV,

	/** LCOV trace file. */
	LCOV,

	/** Testwell CTC++ coverage report. */
	CTC,

	/** XR-Baboon coverage report. */
	XR_BABOON,

	/** Microsoft coverage report (XML). */
	MS_COVERAGE,

	/** Visual Studio coverage report (XML). */
	VS_COVERAGE,

	/** JetBrains dotCover XML report. */
	DOT_COVER,

	/** Roslyn analyzer SARIF report. */
	ROSLYN,

	/** Simple line coverage format. */
	SIMPLE,

	/** Cppcheck XML report. */
	CPPCHECK,

	/** PC-lint/FlexeLint report. */
	PCLINT,

	/** Clang compiler/analyzer output. */
	CLANG,

	/** Pylint text report. */
	PYLINT,

	/** FindBugs/SpotBugs XML report. */
	FINDBUGS,

	/** Bullseye coverage report. */
	BULLSEYE,

	/** FxCop XML report. */
	FXCOP,

	/** SPCop report. */
	SPCOP,

	/** JUnit XML test report. */
	JUNIT,

	/** xUnit.net XML test report. */
	XUNIT,

	/** MSTest TRX test report. */
	MS_TEST,

	/** C# compiler warnings (build log). */
	CS_COMPILER_WARNING,

	/** Issues in CSV format. */
	ISSUE_CSV,

	/** Istanbul JSON coverage report. */
	ISTANBUL,

	/** Simulink Model Advisor report. */
	MODEL_ADVISOR,

	/** SAP Code Inspector JSON report. */
	SAP_CODE_INSPECTOR,

	/** SAP ABAP coverage report. */
	SAP_COVERAGE,

	/** Testwise coverage JSON report. */
	TESTWISE_COVERAGE,

	/** Google Closure Compiler report. */
	CLOSURE_COMPILER,

	/** Xcode (xccov) coverage report. */
	XCODE,

	/** Clover XML coverage report. */
	CLOVER,

	/** OpenCover XML coverage report. */
	OPEN_COVER,

	/** IEC coverage report. */
	IEC_COVERAGE,

	/** LLVM (llvm-cov export JSON) coverage report. */
	LLVM,

	/** Generic findings JSON format. */
	GENERIC_FINDINGS,

	/** Generic non-code metrics JSON format. */
	GENERIC_NON_CODE,

	/** Parasoft C/C++test XML report. */
	PARASOFT_CPP_TEST
}
