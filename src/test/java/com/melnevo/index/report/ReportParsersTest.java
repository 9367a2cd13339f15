package com.melnevo.index.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.report.coverage.CloverCoverageReportParser;
import com.melnevo.index.report.coverage.CoberturaReportParser;
import com.melnevo.index.report.coverage.GcovReportParser;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.JaCoCoReportParser;
import com.melnevo.index.report.coverage.LcovReportParser;
import com.melnevo.index.report.parser.ClangReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.PCLintReportParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.junit.JUnitReportParser;
import com.melnevo.index.report.testexecution.mstest.MsTestReportParser;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeInfo;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Parses external analysis reports with the report parsers, created, initialised and called as the upload service
 * does (the format registry {@code ReportParserFactory} is not in the build yet), with project indexes that know one
 * C and one Java file.
 */
class ReportParsersTest {

	/** The C file of the project. */
	private static final String C_FILE = "src/calc.c";

	/** The Java file of the project. */
	private static final String JAVA_FILE = "src/main/java/com/example/Calc.java";

	/** Coverage reports in which line 2 ran and line 3 did not, one per coverage format. */
	private static final List<Object[]> COVERAGE_REPORTS = List.of(new Object[] { new LcovReportParser(), C_FILE, """
			TN:
			SF:/build/project/src/calc.c
			DA:2,4
			DA:3,0
			end_of_record
			""" }, new Object[] { new GcovReportParser(), C_FILE, """
			        -:    0:Source:/build/project/src/calc.c
			        -:    1:int add(int a, int b) {
			        4:    2:  return a + b;
			    #####:    3:}
			""" }, new Object[] { new CoberturaReportParser(), C_FILE, """
			<coverage><packages><package name="src"><classes>
			<class name="calc" filename="src/calc.c"><lines>
			<line number="2" hits="4"/><line number="3" hits="0"/>
			</lines></class></classes></package></packages></coverage>
			""" }, new Object[] { new JaCoCoReportParser(), JAVA_FILE, """
			<report name="r"><package name="com/example"><sourcefile name="Calc.java">
			<line nr="2" mi="0" ci="3" mb="0" cb="0"/><line nr="3" mi="2" ci="0" mb="0" cb="0"/>
			</sourcefile></package></report>
			""" }, new Object[] { new CloverCoverageReportParser(), C_FILE, """
			<coverage><project><file name="src/calc.c">
			<line num="2" count="4" type="stmt"/><line num="3" count="0" type="stmt"/>
			</file></project></coverage>
			""" });

	/** Parses one report of each kind: coverage in five formats, JUnit test results and Clang findings. */
	@Test
	void parsesReportOfEachKindWithParserPickedByFormat() throws Exception {
		for (Object[] report : COVERAGE_REPORTS) {
			String parserName = report[0].getClass().getSimpleName();
			List<ExternalAnalysisImportInfoLineCoverage> coverage = parse((IReportParser) report[0], (String) report[2])
					.filterByType(ExternalAnalysisImportInfoLineCoverage.class);
			assertEquals(1, coverage.size(), parserName);
			assertEquals(report[1], coverage.get(0).getUniformPath(), parserName);
			LineCoverageInfo lines = coverage.get(0).getData();
			assertEquals(List.of(2), lines.getFullyCoveredLines(), parserName);
			assertEquals(List.of(3), lines.getUncoveredLines(), parserName);
		}

		List<ExternalAnalysisImportInfoTestExecution> tests = parse(new JUnitReportParser(), """
				<testsuite name="CalcTest"><testcase classname="com.example.CalcTest" name="adds" time="0.5"/>
				<testcase classname="com.example.CalcTest" name="divides"><failure message="boom"/></testcase>
				</testsuite>
				""").filterByType(ExternalAnalysisImportInfoTestExecution.class);
		assertEquals(2, tests.size());
		TestExecution failed = tests.get(1).getData();
		assertTrue(failed.getUniformPath().endsWith("com/example/CalcTest/divides"), failed.getUniformPath());
		assertEquals(ETestExecutionResult.FAILURE, failed.getResult());
		assertEquals(ETestExecutionResult.PASSED, tests.get(0).getData().getResult());

		List<ExternalAnalysisImportInfoFindings> findings = parse(new ClangReportParser(), """
				/build/project/src/calc.c:2:7: warning: unused variable 'x' [-Wunused-variable]
				/build/project/src/calc.c:2:7: note: declared here
				/build/project/src/other.c:1:1: error: unknown type name 'foo'
				""").filterByType(ExternalAnalysisImportInfoFindings.class);
		assertEquals(1, findings.size());
		assertEquals(C_FILE, findings.get(0).getUniformPath());
		DetachedFinding finding = findings.get(0).getData().get(0);
		assertEquals(1, findings.get(0).getData().size());
		assertEquals("unused variable 'x'", finding.getMessage());
		assertEquals("-Wunused-variable", finding.getProperties().get("Rule ID"));
	}

	/**
	 * The further formats, one small report each: Istanbul JSON coverage (covered lines only), MSTest results and PC-lint
	 * findings.
	 */
	@Test
	void parsesFurtherFormats() throws Exception {
		List<ExternalAnalysisImportInfoLineCoverage> coverage = parse(new IstanbulJsonReportParser(), """
				{"src/calc.c": {"path": "src/calc.c", "s": {"0": 4, "1": 0}, "statementMap": {
				"0": {"start": {"line": 2, "column": 2}, "end": {"line": 2, "column": 15}},
				"1": {"start": {"line": 3, "column": 0}, "end": {"line": 3, "column": 1}}}}}
				""").filterByType(ExternalAnalysisImportInfoLineCoverage.class);
		assertEquals(C_FILE, coverage.get(0).getUniformPath());
		assertEquals(List.of(2), coverage.get(0).getData().getFullyCoveredLines());

		List<ExternalAnalysisImportInfoTestExecution> tests = parse(new MsTestReportParser(), """
				<TestRun><TestDefinitions><UnitTest id="t1"><TestMethod className="Shop.CalcTest, Shop" name="Adds"/>
				</UnitTest></TestDefinitions><Results><UnitTestResult testId="t1" outcome="Failed">
				<Output><ErrorInfo><Message>boom</Message></ErrorInfo></Output></UnitTestResult></Results></TestRun>
				""").filterByType(ExternalAnalysisImportInfoTestExecution.class);
		assertEquals(1, tests.size());
		assertTrue(tests.get(0).getData().getUniformPath().endsWith("Shop/CalcTest/Adds"),
				tests.get(0).getData().getUniformPath());
		assertEquals(ETestExecutionResult.FAILURE, tests.get(0).getData().getResult());

		List<ExternalAnalysisImportInfoFindings> findings = parse(new PCLintReportParser(), """
				<doc><message><file>/build/project/src/calc.c</file><line>2</line><type>Warning</type>
				<code>529</code><desc>Symbol 'x' not referenced</desc></message></doc>
				""").filterByType(ExternalAnalysisImportInfoFindings.class);
		assertEquals(C_FILE, findings.get(0).getUniformPath());
		assertEquals("Symbol 'x' not referenced", findings.get(0).getData().get(0).getMessage());
	}

	/** A JaCoCo report that is not well-formed XML is rejected with the parser's error. */
	@Test
	void rejectsMalformedReport() throws Exception {
		ReportParserException exception = assertThrows(ReportParserException.class,
				() -> parse(new JaCoCoReportParser(), "<report name=\"r\"><package name=\"com/example\">"));
		assertTrue(exception.getMessage().startsWith("Error parsing JaCoCo report."), exception.getMessage());
	}

	/**
	 * Initialises the parser with in-memory indexes holding the project's files, as the upload service does, and
	 * returns the import infos of the parsed report.
	 */
	private static ExternalAnalysisImportInfos parse(IReportParser parser, String report) throws Exception {
		TokenElementIndex tokens = new TokenElementIndex(new InMemoryStore());
		tokens.setValue(C_FILE, TokenElementInfo.createWithLocalPreprocessing(C_FILE, ELanguage.CPP,
				"int add(int a, int b) {\n  return a + b;\n}\n"));
		tokens.setValue(JAVA_FILE, TokenElementInfo.createWithLocalPreprocessing(JAVA_FILE, ELanguage.JAVA,
				"package com.example;\nclass Calc {\n  int x;\n}\n"));
		PathLookupIndex paths = new PathLookupIndex(new InMemoryStore());
		paths.addPaths(List.of(C_FILE, JAVA_FILE));
		TypeIndex types = new TypeIndex(new InMemoryStore());
		PairList<String, TypeInfo> typeInfos = new PairList<>();
		typeInfos.add(JAVA_FILE, new TypeInfo(List.of(new Type("com.example.Calc")), "hash"));
		types.setValues(typeInfos);

		parser.init(new SimpleLogger(), tokens, new BinaryElementIndex(new InMemoryStore()), paths, types);
		parser.parse(report);
		return parser.getInfos();
	}
}
