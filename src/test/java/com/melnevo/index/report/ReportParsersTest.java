/*
 * Runs external analysis report parsers end to end for many formats. Each report text goes to a
 * parser that is made directly or by ReportParserFactory from an EReportFormat, initialised with
 * fresh in-memory indexes and then asked for its import infos. The shared parse helper builds a
 * token index with one C file and one Java file, a path lookup index with both paths and a type
 * index that maps com.example.Calc to the Java file. These indexes let the parsers turn absolute
 * build paths, backslash paths, package paths and class names into the project's uniform paths.
 * The table-driven tests loop over rows of format, input and expectation, and pass the format name
 * as the assertion message so that a failing row can be identified.
 */
package com.melnevo.index.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.JaCoCoReportParser;
import com.melnevo.index.report.parser.ClangReportParser;
import com.melnevo.index.LoadedBundles;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IExternalFindingGroupParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.PCLintReportParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.junit.JUnitReportParser;
import com.melnevo.index.report.testexecution.mstest.MsTestReportParser;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeInfo;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Parses external analysis reports with the report parsers, created (directly or through the format registry
 * {@link ReportParserFactory}), initialised and called as the upload service does, with project indexes that know one
 * C and one Java file.
 */
class ReportParsersTest {

	/** The C file of the project. */
	private static final String C_FILE = "src/calc.c";

	/** The Java file of the project. */
	private static final String JAVA_FILE = "src/main/java/com/example/Calc.java";

	/** Coverage reports in which line 2 ran and line 3 did not, one per coverage format. */
	private static final List<Object[]> COVERAGE_REPORTS = List.of(new Object[] { EReportFormat.LCOV, C_FILE, """
			TN:
			SF:/build/project/src/calc.c
			DA:2,4
			DA:3,0
			end_of_record
			""" }, new Object[] { EReportFormat.GCOV, C_FILE, """
			        -:    0:Source:/build/project/src/calc.c
			        -:    1:int add(int a, int b) {
			        4:    2:  return a + b;
			    #####:    3:}
			""" }, new Object[] { EReportFormat.COBERTURA, C_FILE, """
			<coverage><packages><package name="src"><classes>
			<class name="calc" filename="src/calc.c"><lines>
			<line number="2" hits="4"/><line number="3" hits="0"/>
			</lines></class></classes></package></packages></coverage>
			""" }, new Object[] { EReportFormat.JACOCO, JAVA_FILE, """
			<report name="r"><package name="com/example"><sourcefile name="Calc.java">
			<line nr="2" mi="0" ci="3" mb="0" cb="0"/><line nr="3" mi="2" ci="0" mb="0" cb="0"/>
			</sourcefile></package></report>
			""" }, new Object[] { EReportFormat.CLOVER, C_FILE, """
			<coverage><project><file name="src/calc.c">
			<line num="2" count="4" type="stmt"/><line num="3" count="0" type="stmt"/>
			</file></project></coverage>
			""" }, new Object[] { EReportFormat.CTC, C_FILE, """
			<ctc><file name="src\\calc.c"><statement line="2" count="4"/><statement line="3" count="0"/></file></ctc>
			""" }, new Object[] { EReportFormat.DOT_COVER, C_FILE, """
			<Root><FileIndices><File Index="1" Name="src/calc.c"/></FileIndices>
			<Statement FileIndex="1" Line="2" Covered="True"/><Statement FileIndex="1" Line="3" Covered="False"/></Root>
			""" }, new Object[] { EReportFormat.VS_COVERAGE, C_FILE, """
			<results><modules><module><source_files><source_file id="0" path="src/calc.c"/></source_files>
			<range source_id="0" start_line="2" end_line="2" covered="yes"/>
			<range source_id="0" start_line="3" end_line="3" covered="no"/></module></modules></results>
			""" }, new Object[] { EReportFormat.MS_COVERAGE, C_FILE, """
			<CoverageDSPriv><SourceFileNames><SourceFileID>1</SourceFileID><SourceFileName>src/calc.c</SourceFileName>
			</SourceFileNames><Lines><LnStart>2</LnStart><LnEnd>2</LnEnd><Coverage>0</Coverage><SourceFileID>1</SourceFileID>
			</Lines><Lines><LnStart>3</LnStart><LnEnd>3</LnEnd><Coverage>2</Coverage><SourceFileID>1</SourceFileID></Lines>
			</CoverageDSPriv>
			""" }, new Object[] { EReportFormat.XR_BABOON, C_FILE, """
			<coverage><sourcefile path="src/calc.c"><line line="2" hits="4"/><line line="3" hits="0"/></sourcefile></coverage>
			""" }, new Object[] { EReportFormat.XCODE, C_FILE, """
			src/calc.c:
			    1: *
			    2: 4
			    3: 0
			""" }, new Object[] { EReportFormat.OPEN_COVER, C_FILE, """
			<CoverageSession><Modules><Module><Files><File uid="1" fullPath="src/calc.c"/></Files><Classes><Class><Methods>
			<Method><FileRef uid="1"/><SequencePoints><SequencePoint vc="4" sl="2" el="2" bec="0" bev="0"/>
			<SequencePoint vc="0" sl="3" el="3" bec="0" bev="0"/></SequencePoints></Method>
			</Methods></Class></Classes></Module></Modules></CoverageSession>
			""" }, new Object[] { EReportFormat.LLVM, C_FILE, """
			{"data": [{"files": [{"filename": "src/calc.c", "segments": [[2, 1, 4, true, true, false],
			[2, 20, 0, false, false, false], [3, 1, 0, true, true, false], [3, 2, 0, false, false, false]]}]}]}
			""" });

	/** Parses one report of each kind: coverage in the formats of the table, JUnit test results and Clang findings. */
	@Test
	void parsesReportOfEachKindWithParserPickedByFormat() throws Exception {
		for (Object[] report : COVERAGE_REPORTS) {
			// Used as the message of each assertion so that a failure names the row's format.
			String parserName = report[0].toString();
			// filterByType keeps only the line coverage infos, and a report about one file must
			// give exactly one.
			List<ExternalAnalysisImportInfoLineCoverage> coverage = parse((EReportFormat) report[0], (String) report[2])
					.filterByType(ExternalAnalysisImportInfoLineCoverage.class);
			assertEquals(1, coverage.size(), parserName);
			// The C rows name the file as /build/project/src/calc.c, as src\calc.c or as
			// src/calc.c, and the JaCoCo row names it as a package plus a file name; every one
			// must resolve to the indexed path.
			assertEquals(report[1], coverage.get(0).getUniformPath(), parserName);
			LineCoverageInfo lines = coverage.get(0).getData();
			assertEquals(List.of(2), lines.getFullyCoveredLines(), parserName);
			assertEquals(List.of(3), lines.getUncoveredLines(), parserName);
		}

		// Two test cases in one suite; only the second has a failure element, and the indexes
		// below show that the results keep the order of the testcase elements.
		List<ExternalAnalysisImportInfoTestExecution> tests = parse(new JUnitReportParser(), """
				<testsuite name="CalcTest"><testcase classname="com.example.CalcTest" name="adds" time="0.5"/>
				<testcase classname="com.example.CalcTest" name="divides"><failure message="boom"/></testcase>
				</testsuite>
				""").filterByType(ExternalAnalysisImportInfoTestExecution.class);
		assertEquals(2, tests.size());
		TestExecution failed = tests.get(1).getData();
		// endsWith allows a prefix before the class path; the dots of com.example.CalcTest become
		// path separators, followed by the method name.
		assertTrue(failed.getUniformPath().endsWith("com/example/CalcTest/divides"), failed.getUniformPath());
		assertEquals(ETestExecutionResult.FAILURE, failed.getResult());
		assertEquals(ETestExecutionResult.PASSED, tests.get(0).getData().getResult());

		// Four lines: a warning, a note at the same place, an error in a file the project does not
		// know, and an analyzer warning on calc.c.
		List<ExternalAnalysisImportInfoFindings> findings = parse(new ClangReportParser(), """
				/build/project/src/calc.c:2:7: warning: unused variable 'x' [-Wunused-variable]
				/build/project/src/calc.c:2:7: note: declared here
				/build/project/src/other.c:1:1: error: unknown type name 'foo'
				/build/project/src/calc.c:2:3: warning: Value stored to 'x' is never read [deadcode.DeadStores]
				""").filterByType(ExternalAnalysisImportInfoFindings.class);
		// There is only one info, for calc.c, because the error in the unknown other.c gives no
		// info at all.
		assertEquals(1, findings.size());
		assertEquals(C_FILE, findings.get(0).getUniformPath());
		DetachedFinding finding = findings.get(0).getData().get(0);
		// Two findings from three calc.c lines: the note is not reported as a finding of its own,
		// which leaves the compiler warning and the analyzer warning.
		assertEquals(2, findings.get(0).getData().size());
		assertEquals("unused variable 'x'", finding.getMessage());
		// The bracketed flag at the end of the line becomes the Rule ID property and is not part
		// of the message.
		assertEquals("-Wunused-variable", finding.getProperties().get("Rule ID"));
		// the analyzer's finding is grouped by its checker's package, a category of the Clang configuration
		DetachedFinding analyzerFinding = findings.get(0).getData().get(1);
		// The group is the part of deadcode.DeadStores before the dot.
		assertEquals("deadcode", analyzerFinding.getGroupName());
		assertEquals("deadcode.DeadStores", analyzerFinding.getProperties().get("Rule ID"));
		assertTrue(ClangReportParser.getClangCategoryNames().contains(analyzerFinding.getGroupName()));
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
		// Only the covered list is checked for this format.
		assertEquals(List.of(2), coverage.get(0).getData().getFullyCoveredLines());

		// The method is defined under UnitTest id t1, and its result is linked back to it through
		// testId t1.
		List<ExternalAnalysisImportInfoTestExecution> tests = parse(new MsTestReportParser(), """
				<TestRun><TestDefinitions><UnitTest id="t1"><TestMethod className="Shop.CalcTest, Shop" name="Adds"/>
				</UnitTest></TestDefinitions><Results><UnitTestResult testId="t1" outcome="Failed">
				<Output><ErrorInfo><Message>boom</Message></ErrorInfo></Output></UnitTestResult></Results></TestRun>
				""").filterByType(ExternalAnalysisImportInfoTestExecution.class);
		// One definition with one result gives one execution.
		assertEquals(1, tests.size());
		// The expected path ends in the class name with dots as separators, Shop/CalcTest,
		// followed by the method name Adds.
		assertTrue(tests.get(0).getData().getUniformPath().endsWith("Shop/CalcTest/Adds"),
				tests.get(0).getData().getUniformPath());
		// The outcome Failed becomes FAILURE.
		assertEquals(ETestExecutionResult.FAILURE, tests.get(0).getData().getResult());

		List<ExternalAnalysisImportInfoFindings> findings = parse(new PCLintReportParser(), """
				<doc><message><file>/build/project/src/calc.c</file><line>2</line><type>Warning</type>
				<code>529</code><desc>Symbol 'x' not referenced</desc></message></doc>
				""").filterByType(ExternalAnalysisImportInfoFindings.class);
		// The absolute path in the message resolves to the indexed uniform path.
		assertEquals(C_FILE, findings.get(0).getUniformPath());
		assertEquals("Symbol 'x' not referenced", findings.get(0).getData().get(0).getMessage());
		// An empty doc element gives no findings info rather than an error.
		assertTrue(parse(new PCLintReportParser(), "<doc></doc>")
				.filterByType(ExternalAnalysisImportInfoFindings.class).isEmpty());
		// A root element the parser does not expect also gives no findings info.
		assertTrue(parse(new PCLintReportParser(), "<results></results>")
				.filterByType(ExternalAnalysisImportInfoFindings.class).isEmpty());
	}

	/**
	 * One small report per further findings format, with the findings it yields; Cppcheck and Roslyn rules are looked
	 * up in the tools' shipped rule lists (empty here), so their unknown rules yield none.
	 */
	private static final List<Object[]> FINDING_REPORTS = List.of(new Object[] { EReportFormat.CPPCHECK, """
			<results version="2"><errors><error id="unusedVariable" severity="style" msg="Unused variable: x">
			<location file="/build/project/src/calc.c" line="2"/></error></errors></results>
			""", List.of() }, new Object[] { EReportFormat.ROSLYN, """
			{"runs": [{"tool": {"name": "csc"}, "results": [{"ruleId": "CS0168", "message": "unused x", "locations": [
			{"resultFile": {"uri": "file:///build/project/src/calc.c", "region": {"startLine": 2, "startColumn": 7,
			"endLine": 2, "endColumn": 8}}}]}]}]}
			""", List.of() }, new Object[] { EReportFormat.CS_COMPILER_WARNING, """
			src\\calc.c(2,7): warning CS0168: The variable 'x' is declared but never used
			""", List.of("CSCompiler/CS0168: The variable 'x' is declared but never used @ src/calc.c:2") },
			new Object[] { EReportFormat.FXCOP, """
					<FxCopReport><Namespace Name="com.example"><Type Name="Calc"><Message CheckId="CA1823">
					<Issue Line="3">Field 'x' is unused.</Issue></Message></Type></Namespace></FxCopReport>
					""", List.of("FxCop/CA1823: Field 'x' is unused. @ " + JAVA_FILE + ":3") },
			new Object[] { EReportFormat.SPCOP, """
					<SPCopReport><VisitorGroup Name="Files"><Notification Name="BadFile" CheckID="SPC1" Severity="Warning">
					<HiveLocation>feature/elements.xml</HiveLocation><WSPRelativeLocation>src/calc.c</WSPRelativeLocation>
					<Message>Bad file</Message><LineNumber>2</LineNumber></Notification></VisitorGroup></SPCopReport>
					""", List.of("SPCop/BadFile (SPC1) [Warning, Files]: Bad file @ src/calc.c:2") },
			new Object[] { EReportFormat.FINDBUGS, """
					<BugCollection><BugInstance type="URF_UNREAD_FIELD"><Class classname="com.example.Calc">
					<SourceLine classname="com.example.Calc" sourcepath="com/example/Calc.java"/></Class>
					<SourceLine classname="com.example.Calc" start="3" end="3" sourcepath="com/example/Calc.java"/>
					</BugInstance></BugCollection>
					""", List.of("FindBugs/URF_UNREAD_FIELD: URF_UNREAD_FIELD @ " + JAVA_FILE + ":3") },
			new Object[] { EReportFormat.CLOSURE_COMPILER, """
					[{"level": "warning", "key": "JSC_UNUSED", "description": "x unused", "source": "src/calc.c",
					"line": 2}, {"level": "info", "key": "JSC_INFO", "description": "note", "source": "src/calc.c"}]
					""", List.of("Closure Compiler/JSC_UNUSED: x unused @ src/calc.c:2") },
			new Object[] { EReportFormat.GENERIC_FINDINGS, """
					[{"path": "src/calc.c", "findings": [{"findingTypeId": "own-1", "message": "Bad", "startLine": 2}]}]
					""", List.of("Custom External Findings/own-1: Bad @ src/calc.c:2") },
			new Object[] { EReportFormat.MODEL_ADVISOR, """
					<html><head><title>Report for 'src/calc.c'</title></head><body><div class="WarningCheck">
					<span class="CheckHeading">own.check</span></div></body></html>
					""", List.of("Model Advisor/Unsupported Model Advisor check: Check 'own.check' is not supported by "
							+ "Melnevo's model-advisor report parser. @ src/calc.c:") },
			new Object[] { EReportFormat.PYLINT, "src/calc.c:2:0: C0103: Bad name (invalid-name)\n",
					List.of("Pylint/C0103: Bad name @ src/calc.c:2") },
			new Object[] { EReportFormat.PARASOFT_CPP_TEST, """
					<ResultsSession><CodingStandards><StdViols><StdViol locFile="src/calc.c" ln="2" rule="MISRA-1"
					msg="Bad cast"/></StdViols></CodingStandards></ResultsSession>
					""", List.of("Parasoft C/C++test/MISRA-1: Bad cast @ src/calc.c:2") },
			new Object[] { EReportFormat.SAP_CODE_INSPECTOR, """
					[{"OBJNAME": "src/calc.c", "SOBJNAME": "src/calc.c", "LINE": 2, "TEST": "CL_CI_TEST", "CODE": "0001",
					"KIND": "E", "TEXT": "Bad"}]
					""", List.of("Code Inspector/CL_CI_TEST/0001: Bad @ src/calc.c:2") });

	/**
	 * The further formats, each parser picked by its format as the upload does: the findings formats of
	 * {@link #FINDING_REPORTS}, Bullseye, IEC and simple coverage, testwise coverage, non-code metrics and issue CSV.
	 */
	@Test
	void parsesEachFurtherFormatPickedByFormat() throws Exception {
		LoadedBundles.load(); // the rule lists are resources of the bundle
		// Each row holds the format, the report text and the expected toString of every finding
		// across all findings infos, in order.
		for (Object[] report : FINDING_REPORTS) {
			List<String> findings = new ArrayList<>();
			for (ExternalAnalysisImportInfoFindings info : parse((EReportFormat) report[0], (String) report[1])
					.filterByType(ExternalAnalysisImportInfoFindings.class)) {
				info.getData().forEach(finding -> findings.add(finding.toString()));
			}
			// An empty expected list, as in the CPPCHECK and ROSLYN rows, means the parser must
			// give no findings at all.
			assertEquals(report[2], findings, report[0].toString());
		}

		LineCoverageInfo bullseye = parse(EReportFormat.BULLSEYE, """
				<BullseyeCoverage><folder name="src"><src name="calc.c"><fn name="add">
				<probe line="1" kind="function" event="full"/></fn></src></folder></BullseyeCoverage>
				""").filterByType(ExternalAnalysisImportInfoLineCoverage.class).get(0).getData();
		assertEquals(List.of(1, 2), bullseye.getFullyCoveredLines());
		List<ExternalAnalysisImportInfoLineCoverage> iec = parse(EReportFormat.IEC_COVERAGE,
				"md5 header\n1. (2/1) - (3/1) src/calc.c\n").filterByType(ExternalAnalysisImportInfoLineCoverage.class);
		assertEquals(C_FILE, iec.get(0).getUniformPath());
		assertEquals(List.of(2, 3), iec.get(0).getData().getFullyCoveredLines());
		assertEquals(List.of(2, 3), parse(EReportFormat.SIMPLE, "src/calc.c\n2-3\n")
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class).get(0).getData().getFullyCoveredLines());

		// One test in a testwise report gives two kinds of info: its covered ranges per file and
		// its execution result.
		ExternalAnalysisImportInfos testwise = parse(EReportFormat.TESTWISE_COVERAGE, """
				{"tests": [{"uniformPath": "CalcTest/adds", "duration": 0.5, "result": "PASSED",
				"paths": [{"path": "src", "files": [{"fileName": "calc.c", "coveredLines": "2-3"}]}]}]}
				""");
		assertArrayEquals(new int[] { 2, 3 }, testwise.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)
				.get(0).getData().getCoverage().get(C_FILE).toArray());
		assertEquals(ETestExecutionResult.PASSED, testwise.filterByType(ExternalAnalysisImportInfoTestExecution.class)
				.get(0).getData().getResult());

		// The result Fail of an xUnit test is expected to give FAILURE.
		TestExecution xunit = parse(EReportFormat.XUNIT, """
				<assemblies><assembly><collection><test name="Shop.CalcTest.Adds" type="Shop.CalcTest" method="Adds"
				time="0.5" result="Fail"><failure><message>boom</message></failure></test></collection></assembly></assemblies>
				""").filterByType(ExternalAnalysisImportInfoTestExecution.class).get(0).getData();
		assertEquals(ETestExecutionResult.FAILURE, xunit.getResult());
		ExternalAnalysisImportInfoProcessStepInfo step = parse(EReportFormat.GENERIC_NON_CODE, """
				[{"path": "process/review", "content": "Code review", "count": 3, "time": 1.5}]
				""").filterByType(ExternalAnalysisImportInfoProcessStepInfo.class).get(0);
		// A non-code path gets the -non-code-/ prefix in its uniform path.
		assertEquals("-non-code-/process/review", step.getUniformPath());
		// The count of 3 given in the report is what getCountOrDefault returns.
		assertEquals(3, step.getData().getCountOrDefault());

		// The header names the columns; the empty updated field must not stop parsing, and the
		// parent value 3 is kept as a string parent id.
		MelnevoIssue issue = parse(EReportFormat.ISSUE_CSV, """
				id,subject,assignee,author,description,created,updated,status,closed,url,parent
				7,Crash,ann,bob,It crashes,1000,,open,false,http://127.0.0.1/7,3
				""").filterByType(ExternalAnalysisImportInfoIssues.class).get(0).getData().get(0);
		assertEquals("Crash", issue.getSubject());
		assertEquals("3", issue.getParentId());
	}

	/** A JaCoCo report that is not well-formed XML is rejected with the parser's error. */
	@Test
	void rejectsMalformedReport() throws Exception {
		// The report is cut off inside the package element, so the XML is not well-formed.
		ReportParserException exception = assertThrows(ReportParserException.class,
				() -> parse(new JaCoCoReportParser(), "<report name=\"r\"><package name=\"com/example\">"));
		// startsWith is used because the parser's message may carry details after this prefix.
		assertTrue(exception.getMessage().startsWith("Error parsing JaCoCo report."), exception.getMessage());
	}

	/**
	 * Initialises the parser with in-memory indexes holding the project's files, as the upload service does, and
	 * returns the import infos of the parsed report.
	 */
	private static ExternalAnalysisImportInfos parse(EReportFormat format, String report) throws Exception {
		// The factory picks the parser for the format, and the other overload does the rest.
		return parse(ReportParserFactory.createParser(format), report);
	}

	/**
	 * Initialises the parser with in-memory indexes holding the project's files, as the upload service does, and
	 * returns the import infos of the parsed report.
	 */
	private static ExternalAnalysisImportInfos parse(IReportParser parser, String report) throws Exception {
		// The indexes are built afresh on every call, so parses never share state.
		TokenElementIndex tokens = new TokenElementIndex(new InMemoryStore());
		tokens.setValue(C_FILE, TokenElementInfo.createWithLocalPreprocessing(C_FILE, ELanguage.CPP,
				"int add(int a, int b) {\n  return a + b;\n}\n"));
		tokens.setValue(JAVA_FILE, TokenElementInfo.createWithLocalPreprocessing(JAVA_FILE, ELanguage.JAVA,
				"package com.example;\nclass Calc {\n  int x;\n}\n"));
		PathLookupIndex paths = new PathLookupIndex(new InMemoryStore());
		// Registers both uniform paths so that parsers can look up the paths in a report against
		// them.
		paths.addPaths(List.of(C_FILE, JAVA_FILE));
		TypeIndex types = new TypeIndex(new InMemoryStore());
		PairList<String, TypeInfo> typeInfos = new PairList<>();
		// Maps the Java file to the type com.example.Calc, through which class-based rows such as
		// FxCop's namespace plus type reach JAVA_FILE.
		typeInfos.add(JAVA_FILE, new TypeInfo(List.of(new Type("com.example.Calc")), "hash"));
		types.setValues(typeInfos);

		// init must come before parse; the binary element index stays empty.
		parser.init(new SimpleLogger(), tokens, new BinaryElementIndex(new InMemoryStore()), paths, types);
		// Only parsers that group external findings get a group description index; all others are
		// used as created.
		if (parser instanceof IExternalFindingGroupParser groupParser) {
			groupParser.setExternalFindingsGroupDescriptionIndex(
					new ExternalFindingsGroupDescriptionIndex(new InMemoryStore()));
		}
		// The infos collected by parse are read back by getInfos on the next line.
		parser.parse(report);
		return parser.getInfos();
	}
}
