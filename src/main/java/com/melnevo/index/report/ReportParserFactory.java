/*
 * Maps each report format to a constructor reference for its parser, filled once in the static
 * initializer. createParser looks up the supplier for the requested format and calls it, so every
 * call returns a new parser instance. A format with no entry fails with an AssertionError instead
 * of returning null.
 */
package com.melnevo.index.report;

import com.melnevo.index.report.astree.AstreeReportParser;
import com.melnevo.index.report.coverage.BullseyeReportParser;
import com.melnevo.index.report.coverage.CloverCoverageReportParser;
import com.melnevo.index.report.coverage.CoberturaReportParser;
import com.melnevo.index.report.coverage.CtcReportParser;
import com.melnevo.index.report.coverage.DotCoverReportParser;
import com.melnevo.index.report.coverage.GcovReportParser;
import com.melnevo.index.report.coverage.IecCoverageReportParser;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.JaCoCoReportParser;
import com.melnevo.index.report.coverage.LcovReportParser;
import com.melnevo.index.report.coverage.LlvmCoverageReportParser;
import com.melnevo.index.report.coverage.MsCoverageReportParser;
import com.melnevo.index.report.coverage.OpenCoverCoverageReportParser;
import com.melnevo.index.report.coverage.SapCoverageReportParser;
import com.melnevo.index.report.coverage.SimpleCoverageReportParser;
import com.melnevo.index.report.coverage.VsCoverageReportParser;
import com.melnevo.index.report.coverage.XcodeCoverageReportParser;
import com.melnevo.index.report.coverage.XrBaboonReportParser;
import com.melnevo.index.report.coverage.testwise_coverage.TestwiseCoverageReportParser;
import com.melnevo.index.report.cppcheck.CppcheckReportParser;
import com.melnevo.index.report.generic.GenericExternalFindingsParser;
import com.melnevo.index.report.generic.GenericNonCodeMetricsParser;
import com.melnevo.index.report.google_closure.GoogleClosureReportParser;
import com.melnevo.index.report.parser.CSCompilerWarningsParser;
import com.melnevo.index.report.parser.ClangReportParser;
import com.melnevo.index.report.parser.CodeInspectorJsonParser;
import com.melnevo.index.report.parser.FindbugsReportParser;
import com.melnevo.index.report.parser.FxCopReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IssueCsvReportParser;
import com.melnevo.index.report.parser.ModelAdvisorReportParser;
import com.melnevo.index.report.parser.PCLintReportParser;
import com.melnevo.index.report.parser.ParasoftCppTestReportParser;
import com.melnevo.index.report.parser.PyLintReportParser;
import com.melnevo.index.report.parser.SPCopReportParser;
import com.melnevo.index.report.roslyn.RoslynReportParser;
import com.melnevo.index.report.testexecution.junit.JUnitReportParser;
import com.melnevo.index.report.testexecution.mstest.MsTestReportParser;
import com.melnevo.index.report.testexecution.xunit.XUnitReportParser;

import java.util.EnumMap;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.EReportFormat;

/**
 * Factory for {@link IReportParser}s in case {@link EReportFormat}s are used.
 */
public class ReportParserFactory {

	/**
	 * Keyed by the EReportFormat enum, so each format holds at most one supplier; the map is
	 * written only in the static block below.
	 */
	private static final EnumMap<EReportFormat, Supplier<IReportParser>> FACTORIES = new EnumMap<>(
			EReportFormat.class);

	static {
		// Each value is a constructor reference, so no parser is built here; construction happens
		// only when createParser calls get() on the supplier. A second put for the same format
		// would silently replace the first, since EnumMap.put overwrites.
		FACTORIES.put(EReportFormat.ASTREE, AstreeReportParser::new);
		FACTORIES.put(EReportFormat.JACOCO, JaCoCoReportParser::new);
		FACTORIES.put(EReportFormat.COBERTURA, CoberturaReportParser::new);
		FACTORIES.put(EReportFormat.GCOV, GcovReportParser::new);
		FACTORIES.put(EReportFormat.LCOV, LcovReportParser::new);
		FACTORIES.put(EReportFormat.CTC, CtcReportParser::new);
		FACTORIES.put(EReportFormat.XR_BABOON, XrBaboonReportParser::new);
		FACTORIES.put(EReportFormat.MS_COVERAGE, MsCoverageReportParser::new);
		FACTORIES.put(EReportFormat.VS_COVERAGE, VsCoverageReportParser::new);
		FACTORIES.put(EReportFormat.DOT_COVER, DotCoverReportParser::new);
		FACTORIES.put(EReportFormat.ROSLYN, RoslynReportParser::new);
		// SIMPLE goes to the simple coverage parser, not a findings parser; the enum name alone
		// does not show which kind of report it reads.
		FACTORIES.put(EReportFormat.SIMPLE, SimpleCoverageReportParser::new);
		FACTORIES.put(EReportFormat.CPPCHECK, CppcheckReportParser::new);
		FACTORIES.put(EReportFormat.PCLINT, PCLintReportParser::new);
		FACTORIES.put(EReportFormat.CLANG, ClangReportParser::new);
		FACTORIES.put(EReportFormat.PYLINT, PyLintReportParser::new);
		FACTORIES.put(EReportFormat.FINDBUGS, FindbugsReportParser::new);
		FACTORIES.put(EReportFormat.BULLSEYE, BullseyeReportParser::new);
		FACTORIES.put(EReportFormat.FXCOP, FxCopReportParser::new);
		FACTORIES.put(EReportFormat.SPCOP, SPCopReportParser::new);
		FACTORIES.put(EReportFormat.JUNIT, JUnitReportParser::new);
		FACTORIES.put(EReportFormat.XUNIT, XUnitReportParser::new);
		FACTORIES.put(EReportFormat.MS_TEST, MsTestReportParser::new);
		FACTORIES.put(EReportFormat.CS_COMPILER_WARNING, CSCompilerWarningsParser::new);
		FACTORIES.put(EReportFormat.ISSUE_CSV, IssueCsvReportParser::new);
		FACTORIES.put(EReportFormat.ISTANBUL, IstanbulJsonReportParser::new);
		FACTORIES.put(EReportFormat.MODEL_ADVISOR, ModelAdvisorReportParser::new);
		// The enum constant and class names differ here (SAP_CODE_INSPECTOR goes to
		// CodeInspectorJsonParser), so search by constant, not by class name, when looking up a
		// format.
		FACTORIES.put(EReportFormat.SAP_CODE_INSPECTOR, CodeInspectorJsonParser::new);
		FACTORIES.put(EReportFormat.SAP_COVERAGE, SapCoverageReportParser::new);
		// TESTWISE_COVERAGE is the only entry whose parser comes from the testwise_coverage
		// subpackage of coverage.
		FACTORIES.put(EReportFormat.TESTWISE_COVERAGE, TestwiseCoverageReportParser::new);
		FACTORIES.put(EReportFormat.CLOSURE_COMPILER, GoogleClosureReportParser::new);
		FACTORIES.put(EReportFormat.XCODE, XcodeCoverageReportParser::new);
		FACTORIES.put(EReportFormat.CLOVER, CloverCoverageReportParser::new);
		FACTORIES.put(EReportFormat.OPEN_COVER, OpenCoverCoverageReportParser::new);
		FACTORIES.put(EReportFormat.IEC_COVERAGE, IecCoverageReportParser::new);
		FACTORIES.put(EReportFormat.LLVM, LlvmCoverageReportParser::new);
		// The two generic formats share the generic package but use separate parsers, one for
		// findings and one for non-code metrics.
		FACTORIES.put(EReportFormat.GENERIC_FINDINGS, GenericExternalFindingsParser::new);
		FACTORIES.put(EReportFormat.GENERIC_NON_CODE, GenericNonCodeMetricsParser::new);
		// Every EReportFormat constant that should be parseable needs its own put in this block;
		// one that is left out still compiles and fails only when createParser is called with it.
		FACTORIES.put(EReportFormat.PARASOFT_CPP_TEST, ParasoftCppTestReportParser::new);
	}

	/**
	 * Creates a new {@link IReportParser} for the supplied report type.
	 */
	public static IReportParser createParser(EReportFormat format) {
		// computeIfAbsent serves as a lookup here. For a registered format it returns the stored
		// supplier, and get() then builds the parser. For an unregistered format the mapping
		// function throws before any value is stored, so the map never changes after class
		// initialization.
		return FACTORIES.computeIfAbsent(format, f -> {
			// AssertionError is an Error, not an Exception, so callers that catch only Exception
			// will not catch a missing-format failure.
			throw new AssertionError("Missing factory for report format " + f);
		}).get();
	}

}
