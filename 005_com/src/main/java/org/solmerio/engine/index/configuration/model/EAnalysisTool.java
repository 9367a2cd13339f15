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
 * External analysis tools that provide certain findings or metrics.
 */
@ExportToJavaScript
public enum EAnalysisTool {
	/**
	 * The internal Melnevo metrics.
	 */
	MELNEVO("Melnevo", EAnalysisToolCategory.INTERNAL, true, "http://www.melnevo.com/", ELanguage.values()),

	/** FindBugs. */
	FINDBUGS("Findbugs", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false, "http://findbugs.sourceforge.net/",
			ELanguage.JAVA),

	/** StyleCop. */
	STYLECOP("StyleCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true,
			"http://stylecop.codeplex.com/", ELanguage.CS),

	/** CS Compiler. */
	CS_COMPILER("C# Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"http://msdn.microsoft.com/en-us/library/ms228296.aspx", ELanguage.CS),

	/** FxCop. */
	FXCOP("FxCop", EAnalysisToolCategory.STATIC_BYTE_CODE_ANALYSIS, false,
			"http://msdn.microsoft.com/en-us/library/bb429476(v=vs.80).aspx", ELanguage.CS, ELanguage.VB),

	/** SpCop. */
	SPCOP("SpCop", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.spcaf.com/analyzers/spcop/",
			ELanguage.XML),

	/** Clang. */
	CLANG("Clang Static Analyzer", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://clang-analyzer.llvm.org/", ELanguage.CPP),

	/** PC Lint. */
	PC_LINT("PC-Lint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://www.gimpel.com/html/pcl.htm",
			false, ELanguage.CPP),

	/** Pylint. */
	PYLINT("Pylint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://www.pylint.org/",
			ELanguage.PYTHON),

	/** Code Inspector. */
	CODE_INSPECTOR("Code Inspector", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/205531d0fc14cfe10000000a42189b/content.htm", true,
			ELanguage.ABAP),

	/** Jacoco. */
	JACOCO("JaCoCo", EAnalysisToolCategory.TEST_COVERAGE, false, "http://www.eclemma.org/jacoco/",
			ELanguage.JAVA, ELanguage.GROOVY, ELanguage.KOTLIN),

	/** Cobertura. */
	COBERTURA("Cobertura", EAnalysisToolCategory.TEST_COVERAGE, false, "http://cobertura.github.io/cobertura/",
			ELanguage.JAVA, ELanguage.CPP),

	/** gcov. */
	GCOV("gcov", EAnalysisToolCategory.TEST_COVERAGE, false, "http://gcc.gnu.org/onlinedocs/gcc/Gcov.html",
			ELanguage.CPP),

	/** lcov. */
	LCOV("lcov", EAnalysisToolCategory.TEST_COVERAGE, false, "http://ltp.sourceforge.net/coverage/lcov.php",
			ELanguage.JAVASCRIPT, ELanguage.CPP),

	/** coverage.py in Cobertura format. */
	COVERAGE_PY("coverage.py (Cobertura format)", EAnalysisToolCategory.TEST_COVERAGE, false,
			"https://pypi.python.org/pypi/coverage", ELanguage.PYTHON),

	/** Test coverage imported from Visual Studio reports. */
	VISUALSTUDIO_TESTCOVERAGE("Visual Studio Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://msdn.microsoft.com/en-us/vstudio/",
			ELanguage.CS, ELanguage.CPP, ELanguage.VB),

	/** Test coverage imported from dotCover reports. */
	DOT_COVER("dotCover", EAnalysisToolCategory.TEST_COVERAGE, false, "https://www.jetbrains.com/dotcover/",
			ELanguage.CS),

	/** test coverage obtained by XR.Baboon. */
	XR_BABOON("XR.Baboon", EAnalysisToolCategory.TEST_COVERAGE, false, "https://github.com/inorton/XR.Baboon",
			ELanguage.CS),

	/** Test coverage imported from CTC. */
	CTC_TESTCOVERAGE("CTC Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.testwell.fi/ctcdesc.html", ELanguage.CPP),

	/** Test coverage imported from Bullseye. */
	BULLSEYE_TESTCOVERAGE("Bullseye Test Coverage", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.bullseye.com", ELanguage.CPP),

	/** SAP SCOV. */
	SAP_SCOV("SAP SCOV", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://help.sap.com/saphelp_nw75/helpdata/en/49/216c634ab514cde10000000a42189b/content.htm",
			ELanguage.ABAP),

	/** ESLint. */
	ESLINT("ESLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "http://eslint.org/", false,
			ELanguage.JAVASCRIPT),

	/** TSLint. */
	TSLINT("TSLint", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, true, "https://palantir.github.io/tslint/",
			false, ELanguage.JAVASCRIPT),

	/**
	 * Custom external findings from any tool.
	 */
	CUSTOM("Custom External Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.melnevo.com/", ELanguage.values()),

	/** Roslyn - .NET Compiler Platform. */
	ROSLYN("Roslyn Analyzer Findings", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "https://github.com/dotnet/roslyn", 
		ELanguage.CS, ELanguage.VB),

	/** CppCheck. */
	CPPCHECK("Cppcheck", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false, "http://cppcheck.sourceforge.net/",
			ELanguage.CPP),

	/**
	 * Custom external metrics from any tool.
	 */
	CUSTOM_METRICS("Custom External Metrics", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"http://www.melnevo.com/", ELanguage.values()),

	/** CQSE JavaScript Profiler. */
	PROFILER_COVERAGE("CQSE JavaScript Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://www.melnevo.com/", ELanguage.JAVASCRIPT),

	/** PL/SQL Hierarchical Profiler */
	PLSQL_HPROF("PL/SQL Hierarchical Profiler", EAnalysisToolCategory.TEST_COVERAGE, false,
			"http://docs.oracle.com/cd/B28359_01/appdev.111/b28424/adfns_profiler.htm#CHDBHDFE", ELanguage.PLSQL),

	/** Absint Astree */
	ASTREE("Absint Astr\u00e9e", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://www.absint.com/astree/index.htm", ELanguage.CPP),

	/** MathWorks Model Advisor */
	MODEL_ADVISOR("Model Advisor", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
			"https://de.mathworks.com/help/simulink/ug/select-and-run-model-advisor-checks.html",
			ELanguage.SIMULINK),
			
	/** Google Closure compiler */
	CLOSURE_COMPILER("Closure Compiler", EAnalysisToolCategory.COMPILER_WARNINGS, false,
			"https://developers.google.com/closure/compiler/", ELanguage.JAVASCRIPT),
			
	/** Parasoft C/C++test */
	PARASOFT_CPP_TEST("Parasoft C/C++test", EAnalysisToolCategory.STATIC_SOURCE_CODE_ANALYSIS, false,
		"https://www.parasoft.com/products/ctest", ELanguage.CPP);
	
	/** The name of the tool (without version). */
	private final String name;

	/** The use category of the tool (in our perspective) */
	private final EAnalysisToolCategory category;

	/**
	 * A flag that indicates if the metrics are produced in-house at the Melnevo side.
	 */
	private final boolean internal;

	/** A link to the tool's home page. */
	private final String url;

	/** A flag that indicates whether findings of this tool should be enabled by default. */
	private final boolean enabledByDefault;

	/** The languages supported by the tool */
	private final Set<ELanguage> supportedLanguages = EnumSet.noneOf(ELanguage.class);

	/**
	 * Holds the tools whose findings are imported in the generic custom format.
	 */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS =
			CollectionUtils.asHashSet(ROSLYN, PARASOFT_CPP_TEST, CUSTOM);
			
	/**
	 * Without an explicit flag, enabledByDefault takes the value of internal, so only internal
	 * tools start enabled. For example, STYLECOP passes true as internal and is therefore enabled
	 * by default.
	 */
	EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url,
			ELanguage... supportedLanguages) {
		this(name, category, internal, url, internal, supportedLanguages);
	}

	/**
	 * Used by tools whose enabled-by-default flag differs from their internal flag. PC_LINT and
	 * ESLINT are marked internal but disabled, while CODE_INSPECTOR is external but enabled.
	 */
	EAnalysisTool(String name, EAnalysisToolCategory category, boolean internal, String url, boolean enabledByDefault,
			ELanguage... supportedLanguages) {
		this.name = name;
		this.category = category;
		this.internal = internal;
		this.url = url;
		this.enabledByDefault = enabledByDefault;
		// The languages are copied into an EnumSet, so duplicates collapse. Passing no languages
		// leaves the set empty, and such a tool would never be returned by getAllToolsFor.
		this.supportedLanguages.addAll(Arrays.asList(supportedLanguages));
	}

	/** Returns the name of the tool. */
	public String getName() {
		return name;
	}

	/** Returns the homepage url. */
	public String getUrl() {
		return url;
	}

	/** Returns for what kind of analyses the tool is used */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/**
	 * A flag that indicates if the metrics are produced in-house at the Melnevo side.
	 */
	public boolean isInternal() {
		return internal;
	}

	/** Returns true if the tool supports at least one of the given languages */
	public boolean supportsOneOf(Collection<ELanguage> languages) {
		// Returns false for an empty collection and stops at the first supported language.
		for (ELanguage language : languages) {
			if (supportedLanguages.contains(language)) {
				return true;
			}
		}

		return false;
	}

	/** Returns all analysis tools that can be used for the given language */
	public static Set<EAnalysisTool> getAllToolsFor(ELanguage language) {
		// Every enum constant is scanned on each call. Tools built with ELanguage.values() match
		// any language, so MELNEVO, CUSTOM and CUSTOM_METRICS are always in the result.
		HashSet<EAnalysisTool> result = new HashSet<>();
		for (EAnalysisTool tool : values()) {
			// The single language is wrapped in a set to reuse supportsOneOf.
			if (tool.supportsOneOf(CollectionUtils.asHashSet(language))) {
				result.add(tool);
			}
		}
		return result;
	}

	/** Returns whether this analysis tool is enabled by default */
	public boolean isEnabledByDefault() {
		return enabledByDefault;
	}
}
