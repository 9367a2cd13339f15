package org.solmerio.engine.index.shared;

/**
 * The formats of external analysis reports (coverage, findings, test results, ...) that can be
 * uploaded or read from a repository. The constant's name is the format name used in uploads and
 * repository mappings (matched ignoring case).
 */
public enum EReportFormat {

	/** Astrée XML report. */
	ASTREE("Astr\u00e9e"),

	/** JaCoCo XML coverage report. */
	JACOCO("JaCoCo"),

	/** Cobertura XML coverage report. */
	COBERTURA("Cobertura"),

	/** gcov text coverage report. */
	GCOV("gcov"),

	/** LCOV trace file. */
	LCOV("LCOV"),

	/** Testwell CTC++ coverage report. */
	CTC("Testwell CTC++"),

	/** XR-Baboon coverage report. */
	XR_BABOON("XR.Baboon"),

	/** Microsoft coverage report (XML). */
	MS_COVERAGE("Microsoft Coverage"),

	/** Visual Studio coverage report (XML). */
	VS_COVERAGE("Visual Studio Coverage"),

	/** JetBrains dotCover XML report. */
	DOT_COVER("dotCover"),

	/** Roslyn analyzer SARIF report. */
	ROSLYN("Roslyn"),

	/** Simple line coverage format. */
	SIMPLE("Simple Line Coverage"),

	/** Cppcheck XML report. */
	CPPCHECK("Cppcheck"),

	/** PC-lint/FlexeLint report. */
	PCLINT("PC-lint/FlexeLint"),

	/** Clang compiler/analyzer output. */
	CLANG("Clang"),

	/** Pylint text report. */
	PYLINT("Pylint"),

	/** FindBugs/SpotBugs XML report. */
	FINDBUGS("FindBugs/SpotBugs"),

	/** Bullseye coverage report. */
	BULLSEYE("Bullseye"),

	/** FxCop XML report. */
	FXCOP("FxCop"),

	/** SPCop report. */
	SPCOP("SPCop"),

	/** JUnit XML test report. */
	JUNIT("JUnit"),

	/** xUnit.net XML test report. */
	XUNIT("xUnit.net"),

	/** MSTest TRX test report. */
	MS_TEST("MSTest"),

	/** C# compiler warnings (build log). */
	CS_COMPILER_WARNING("C# Compiler Warnings"),

	/** Issues in CSV format. */
	ISSUE_CSV("Issue CSV"),

	/** Istanbul JSON coverage report. */
	ISTANBUL("Istanbul"),

	/** Simulink Model Advisor report. */
	MODEL_ADVISOR("Model Advisor"),

	/** SAP Code Inspector JSON report. */
	SAP_CODE_INSPECTOR("SAP Code Inspector"),

	/** SAP ABAP coverage report. */
	SAP_COVERAGE("SAP Coverage"),

	/** Testwise coverage JSON report. */
	TESTWISE_COVERAGE("Testwise Coverage"),

	/** Google Closure Compiler report. */
	CLOSURE_COMPILER("Closure Compiler"),

	/** Xcode (xccov) coverage report. */
	XCODE("Xcode"),

	/** Clover XML coverage report. */
	CLOVER("Clover"),

	/** OpenCover XML coverage report. */
	OPEN_COVER("OpenCover"),

	/** IEC coverage report. */
	IEC_COVERAGE("IEC Coverage"),

	/** LLVM (llvm-cov export JSON) coverage report. */
	LLVM("LLVM"),

	/** Generic findings JSON format. */
	GENERIC_FINDINGS("Generic Findings"),

	/** Generic non-code metrics JSON format. */
	GENERIC_NON_CODE("Generic Non-Code Metrics"),

	/** Parasoft C/C++test XML report. */
	PARASOFT_CPP_TEST("Parasoft C/C++test");

	/** The format's name as shown to users. */
	private final String readableName;

	/** Constructor. */
	EReportFormat(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the format's name as shown to users (e.g. "JaCoCo"). */
	public String getReadableName() {
		return readableName;
	}

	/**
	 * Returns whether reports of this format may be uploaded through the external-report service. Every format is:
	 * each has a parser, and neither the upload services nor the parsers refuse one.
	 */
	public boolean isAllowedForUpload() {
		return true;
	}
}
