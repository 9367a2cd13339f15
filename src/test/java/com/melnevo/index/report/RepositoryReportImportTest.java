/*
 * Checks that creating a project registers the three report processors as triggers, then runs
 * those processors by hand in the chain their parameters form. The integrator parses report
 * content into a parsed-report index, the sorter regroups that by code path, and the persister
 * turns the grouped results into line coverage and findings. Every index is a fresh in-memory one.
 * Each run's delta is built from all keys of the index the previous run wrote, so the next
 * processor treats every entry as changed. A last sorter run with the file removed checks that
 * grouped results for a deleted file are dropped.
 */
package com.melnevo.index.report;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.ProcessorRun;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analysis reports that a repository connector's report mapping stored in the report content are parsed, sorted by
 * code path and persisted as line coverage and findings of the source file, by the triggers of the core configuration.
 */
class RepositoryReportImportTest {

	/** The source file of the project. */
	private static final String FILE = "src/calc.c";

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * A created project has the three triggers; run in the order their deltas chain them, they store an LCOV report's
	 * line coverage and a Clang report's finding for the file.
	 */
	@Test
	void importsReportsOfRepository() throws Exception {
		// Writes the default user and the default analysis profiles to the global partition before
		// the project is created below with a profile named by string.
		IStorageSystemProvider storage = LoadedBundles.createStorage();
		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(storage);
		UserUtils.createDefaultUser(global, LoadedBundles.MESSAGE_BROKER);
		AnalysisProfileUtils.createDefaultAnalysisProfiles(global, LogManager.getLogger());
		new ProjectCreator(storage, LoadedBundles.MESSAGE_BROKER, new SpecificationLoader(), Optional.of("admin"),
				EInitializationReason.PROJECT_CREATION).createProject(new ProjectConfiguration("Shop", "shop",
						"Melnevo Default"));
		// The trigger index comes from the project partition opened by the project id; its keys
		// are processor names and its values hold their parameters as text, as the check on the
		// integrator shows.
		TriggerIndex triggers = IndexUtils.openProjectStorageSystem(storage, "shop")
				.openProjectIndex(TriggerIndex.class, null);
		assertThat(triggers.getAllKeys()).contains("AnalysisReportIntegrator", "AnalysisReportSorter",
				"AnalysisReportPersister");
		// The stored trigger turns usage data integration on, which the manual integrator run
		// below mirrors by passing the same parameter.
		assertThat(triggers.getValue("AnalysisReportIntegrator")).contains("integrate-usage-data.value=true");

		// The same commit descriptor goes to the integrator and the persister.
		CommitDescriptor commit = new CommitDescriptor(1000);
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue(FILE, TokenElementInfo.createWithLocalPreprocessing(FILE, ELanguage.CPP,
				"int add(int a, int b) {\n  int x;\n  return a + b;\n}\n"));
		// Marks the file as changed (first list) with nothing removed (second list); the sorter
		// gets this as the content delta.
		KeyDelta contentDelta = KeyDelta.fromStrings(List.of(FILE), List.of());
		// The reports name the file by the absolute build path /build/project/src/calc.c, while
		// all later lookups use src/calc.c, so the final checks only hold once the report path is
		// matched to the path known here.
		PathLookupIndex paths = new PathLookupIndex(new InMemoryStore());
		paths.addPaths(List.of(FILE));
		ReportContentIndex reports = new ReportContentIndex(new InMemoryStore());
		reports.setValue("reports/calc.info", new ReportContent(EReportFormat.LCOV, 1000,
				"TN:\nSF:/build/project/src/calc.c\nDA:3,4\nDA:4,0\nend_of_record\n", null));
		reports.setValue("reports/clang.log", new ReportContent(EReportFormat.CLANG, 1000,
				"/build/project/src/calc.c:2:7: warning: unused variable 'x' [-Wunused-variable]\n", null));

		// The integrator writes parsed reports here; its previous report index is empty and its
		// delta lists every report key as changed, so both reports are parsed.
		ParsedReportIndex parsed = new ParsedReportIndex(new InMemoryStore());
		run(AnalysisReportIntegrator.class, "integrate-usage-data.value", "true", "commit.value", commit,
				"path-lookup.r-index", paths, "types.r-index", new TypeIndex(new InMemoryStore()), "content.r-index",
				content, "binary-content.r-index", new BinaryElementIndex(new InMemoryStore()),
				"abap-method-mappings.r-index", new AbapScovMethodMappingIndex(new InMemoryStore()),
				"external-findings-groups-descriptions.r-global",
				new ExternalFindingsGroupDescriptionIndex(new InMemoryStore()), "parsed-report-content.rw-index",
				parsed, "method-usage-count.rw-index", new MethodUsageCountIndex(new InMemoryStore()),
				"report-content.r-index", reports, "report-content.r-prev-index",
				new ReportContentIndex(new InMemoryStore()), "report-content.delta",
				KeyDelta.fromStrings(reports.getAllKeys(), List.of()));
		// The sorter reads the parsed index with an empty previous one and a delta of all its
		// keys, and gets the file content with the delta that marks it changed.
		ReportResultByCodePathIndex byPath = new ReportResultByCodePathIndex(new InMemoryStore());
		run(AnalysisReportSorter.class, "parsed-report-by-path.rw-index", byPath, "parsed-report-content.r-index",
				parsed, "parsed-report-content.r-prev-index", new ParsedReportIndex(new InMemoryStore()),
				"parsed-report-content.delta", KeyDelta.fromStrings(parsed.getAllKeys(), List.of()), "content.r-index",
				content, "content.r-prev-index", new TokenElementIndex(new InMemoryStore()), "content.delta",
				contentDelta);
		// The persister writes findings and coverage for the commit; its other writable indexes
		// are given fresh and are not checked.
		FindingsIndex findings = new FindingsIndex(new InMemoryStore());
		LineCoverageIndex coverage = new LineCoverageIndex(new InMemoryStore());
		run(AnalysisReportPersister.class, "commit.value", commit, "findings.rw-index", findings,
				"findings-schema.r-index", new FindingsSchemaIndex(new InMemoryStore()), "line-coverage.rw-index",
				coverage, "issues.rw-index", new IssueIndex(new InMemoryStore()), "issue-history.rw-index",
				new IssueHistoryIndex(new InMemoryStore()), "process-artifacts.rw-index",
				new TokenElementIndex(new InMemoryStore()), "process-metrics.rw-index",
				new MetricsIndex(new InMemoryStore()), "external-results-partition-last-update.rw-index",
				new ExternalResultsPartitionLastUpdateIndex(new InMemoryStore()),
				"external-analysis-partitions.rw-index", new ExternalAnalysisPartitionIndex(new InMemoryStore()),
				"test-executions.rw-index", new TestExecutionIndex(new InMemoryStore()),
				"test-executions-content.rw-index", new TokenElementIndex(new InMemoryStore()),
				"test-execution-metrics.rw-index", new MetricsIndex(new InMemoryStore()),
				"parsed-report-by-path.r-index", byPath, "parsed-report-by-path.delta",
				KeyDelta.fromStrings(byPath.getAllKeys(), List.of()));

		// Takes the first coverage entry stored for the file; getFirst throws on an empty list, so
		// missing coverage ends the test here.
		LineCoverageInfo lines = coverage.getAllCoverageForFile(FILE).getFirst();
		assertThat(lines.getFullyCoveredLines()).containsExactly(3);
		assertThat(lines.getUncoveredLines()).containsExactly(4);
		// Findings are looked up under the persister's simple class name and the project path, and
		// only the message text is compared.
		assertThat(findings.getFindings(AnalysisReportPersister.class.getSimpleName(), FILE))
				.extracting(IndexFinding::getMessage).containsExactly("unused variable 'x'");

		// Reports changed in the commit that deletes the file keep nothing for it.
		run(AnalysisReportSorter.class, "parsed-report-by-path.rw-index", byPath, "parsed-report-content.r-index",
				parsed, "parsed-report-content.r-prev-index", parsed, "parsed-report-content.delta",
				KeyDelta.fromStrings(parsed.getAllKeys(), List.of()), "content.r-index",
				new TokenElementIndex(new InMemoryStore()), "content.r-prev-index", content, "content.delta",
				KeyDelta.fromStrings(List.of(), List.of(FILE)));
		// The deletion run passes parsed as both current and previous index, an empty content
		// index with the old one as previous, and a delta that removes the file, so the grouped
		// entry for the file must be gone.
		assertThat(byPath.getAllKeys()).doesNotContain(FILE);
	}

	/** Runs the processor with the parameters (names and values alternating), which must succeed. */
	private void run(Class<?> processor, Object... namesAndValues) throws Exception {
		// Names sit at even indexes with their values after them; an odd-length array fails at the
		// missing value and a non-string name fails the cast.
		ListMap<String, Object> parameters = new ListMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			parameters.add((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		// Each run gets the test's temporary directory and must end in the successful state; any
		// other end state fails the test.
		assertThat(ProcessorRun.run(processor, parameters, temp.toFile())).isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
	}
}
