package org.solmerio.engine.index.configuration.model;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Enumeration of all supported tools that can be used to generate external findings/measures.
 */
@ExportToJavaScript
public enum EAnalysisTool {

	/** Melnevo */
	MELNEVO("Melnevo", EAnalysisToolCategory.INTERNAL, true, "http://www.melnevo.com/",
			ELanguage.values()),

	/** FindBugs */
	FINDBUGS("Findbugs", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://findbugs.sourceforge.net/", ELanguage.JAVA),

	/** StyleCop */
	STYLECOP("StyleCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://stylecop.codeplex.com/", ELanguage.CS),

	/** C# Compiler */
	CS_COMPILER("C# Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"http://msdn.microsoft.com/en-us/library/ms228296.aspx", ELanguage.CS),

	/** FxCop */
	FXCOP("FxCop", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx", ELanguage.CS, ELanguage.VB),

	/** SpCop */
	SPCOP("SpCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.spcaf.com/analyzers/spcop/", ELanguage.XML),

	/** Clang Static Analyzer */
	CLANG("Clang Static Analyzer", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://clang-analyzer.llvm.org/", ELanguage.CPP),

	/** PC-Lint */
	PC_LINT("PC-Lint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.gimpel.com/html/pcl.htm", false, ELanguage.CPP),

	/** pylint */
	PYLINT("Pylint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.pylint.org/", ELanguage.PYTHON),

	/** Code Inspector for ABAP. */
	CODE_INSPECTOR("Code Inspector", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm",
			true, ELanguage.ABAP),

	/** JaCoCo code coverage measurement */
	JACOCO("JaCoCo", EAnalysisToolCategory.TEST_COVERAGE, false, "http://www.eclemma.org/jacoco/",
			ELanguage.JAVA, ELanguage.GROOVY, ELanguage.KOTLIN),

	/** Cobertura code coverage measurement */
	COBERTURA("Cobertura", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://cobertura.github.io/cobertura/", ELanguage.JAVA, ELanguage.CPP),

	/** gcov code coverage measurement */
	GCOV("gcov", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://gcc.gnu.org/onlinedocs/gcc/Gcov.html", ELanguage.CPP),
			
	/** lcov code coverage measurement */
	LCOV("lcov", EAnalysisToolCategory.TEST_COVERAGE, false, "http://ltp.sourceforge.net/coverage/lcov.php",
			ELanguage.JAVASCRIPT, ELanguage.CPP),

	/** coverage.py code coverage measurement */
	COVERAGE_PY("coverage.py (Cobertura format)", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://pypi.python.org/pypi/coverage", ELanguage.PYTHON),

	/** Visual Studio code coverage measurement */
	VISUALSTUDIO_TESTCOVERAGE("Visual Studio Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://msdn.microsoft.com/en-us/vstudio/", ELanguage.CS, ELanguage.CPP, ELanguage.VB),

	/** dotCover code coverage measurement */
	DOT_COVER("dotCover", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://www.jetbrains.com/dotcover/", ELanguage.CS),

	/** XR Baboon code coverage measurement */
	XR_BABOON("XR.Baboon", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://github.com/inorton/XR.Baboon", ELanguage.CS),

	/** CTC++ code coverage measurement */
	CTC_TESTCOVERAGE("CTC Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.testwell.fi/ctcdesc.html", ELanguage.CPP),

	/** Bullseye test coverage measurement */
	BULLSEYE_TESTCOVERAGE("Bullseye Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.bullseye.com", ELanguage.CPP),

	/** SAP SCOV coverage measurement for ABAP. */
	SAP_SCOV("SAP SCOV", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm",
			ELanguage.ABAP),

	/** ESLint. */
	ESLINT("ESLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://eslint.org/",
			false, ELanguage.JAVASCRIPT),

	/** TSLint. */
	TSLINT("TSLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"https://palantir.github.io/tslint/", false, ELanguage.JAVASCRIPT),
	
	/** Custom external findings */
	CUSTOM("Custom External Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.melnevo.com/", ELanguage.values()),

	/** Roslyn Analyzers */
	ROSLYN("Roslyn Analyzer Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://github.com/dotnet/roslyn", ELanguage.CS, ELanguage.VB),

	/** Cppcheck static source code analysis */
	CPPCHECK("Cppcheck", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://cppcheck.sourceforge.net/", ELanguage.CPP),
			
	/** Custom external metrics */
	CUSTOM_METRICS("Custom External Metrics", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.melnevo.com/", ELanguage.values()),

	/** Used for profiler-based JavaScript coverage */
	PROFILER_COVERAGE("CQSE JavaScript Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.melnevo.com/", ELanguage.JAVASCRIPT),

	/** Used for profiler-based PL/SQL coverage */
	PLSQL_HPROF("PL/SQL Hierarchical Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://docs.oracle.com/cd/B28359_01/appdev.111/b28424/adfns_profiler.htm#CHDBHDFE",
			ELanguage.PLSQL),
			
	/** Absint Astree static code analyzer */		
	ASTREE("Absint Astr\u00e9e", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.absint.com/astree/index.htm", ELanguage.CPP),

	/** MATLAB/Simulink Model Advisor */
	MODEL_ADVISOR("Model Advisor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://de.mathworks.com/help/simulink/ug/select-and-run-model-advisor-checks.html",
			ELanguage.SIMULINK),

	/** Closure Compiler */
	CLOSURE_COMPILER("Closure Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"https://developers.google.com/closure/compiler/", ELanguage.JAVASCRIPT),

	/** Parasoft C/C++ test */
	PARASOFT_CPP_TEST("Parasoft C/C++test", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.parasoft.com/products/ctest", ELanguage.CPP);

	/** Human readable name. */
	private final String name;

	/** The category this tool fits into */
	private final EAnalysisToolCategory category;

	/** Indicates whether this is tool is internal to Melnevo */
	private final boolean internal;

	/** The project's Url. */
	private final String url;

	/** Whether this tool should be enabled by default or not */
	private final boolean enabledByDefault;

	/** Set of languages supported by this tool. */
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/** Set of all custom findings analysis tools. */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = CollectionUtils.asHashSet(ROSLYN,
			PARASOFT_CPP_TEST, CUSTOM);

	/** Constructor */
	EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url,
			ELanguage... supportedLanguages) {
		// The short constructor reuses internal as enabledByDefault. So MELNEVO and STYLECOP are
		// enabled by default and FINDBUGS is not. ESLINT and TSLINT are internal but pass false
		// explicitly, and CODE_INSPECTOR is not internal but passes true.
		this(name, category, internal, url, internal, supportedLanguages);
	}

	/** Constructor */
	EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url,
			boolean enabledByDefault, ELanguage... supportedLanguages) {
		this.name = name;
		this.category = category;
		this.internal = internal;
		this.url = url;
		this.enabledByDefault = enabledByDefault;
		// The EnumSet drops duplicates. Tools given ELanguage.values() support every language, and
		// a tool given no languages supports none.
		this.supportedLanguages.addAll(Arrays.asList(supportedLanguages));
	}

	/** Returns the name */
	public String getName() {
		// Returns the display name, not the constant name, e.g. "Findbugs" for FINDBUGS.
		return name;
	}

	/** Returns the URL */
	public String getUrl() {
		return url;
	}

	/** Returns the category */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/** Indicates whether this is tool is internal to Melnevo */
	public boolean isInternal() {
		// This flag is independent of the INTERNAL category. STYLECOP, ESLINT and TSLINT are
		// flagged internal while in STATIC_SOURCE_CODE_ANALYSIS.
		return internal;
	}

	/** Checks if the tool supports at least one of the languages. */
	public boolean supportsOneOf(Collection<ELanguage> languages) {
		// An empty collection gives false. A null collection throws.
		for (ELanguage language : languages) {
			if (supportedLanguages.contains(language)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns all tools that support the language passed in as filter
	 */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {

		// For JAVA the result is MELNEVO, FINDBUGS, JACOCO, COBERTURA, CUSTOM and
		// CUSTOM_METRICS. The last two, like MELNEVO, list every language. Result order is not
		// defined.
		HashSet<EAnalysisTool> result = new HashSet<>();
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			if (tool.supportsOneOf(CollectionUtils.asHashSet(language))) {
				result.add(tool);
			}
		}
		return result;
	}

	/** Whether this tool should be enabled by default. */
	public boolean isEnabledByDefault() {
		// Derived in the constructors, not from the category, so it can differ from isInternal.
		return enabledByDefault;
	}
}
