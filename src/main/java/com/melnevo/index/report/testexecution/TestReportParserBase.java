package com.melnevo.index.report.testexecution;

import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.ReportParserBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for test report parser. Facilitates collection of data for individual test executions.
 */
public abstract class TestReportParserBase extends ReportParserBase implements IPathPrefixedReportParser {

	/**
	 * If present, an additional path segment that should be prepended to the individual test case paths. This is needed
	 * by test report formats that don't have included knowledge of the project's package structure.
	 */
	private Optional<String> pathPrefix = Optional.empty();

	/** The data collected from the reports. */
	private ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();

	/** Resets the import infos. */
	@Override
	protected void resetState() {
		// A new container per run, so executions from a previous report do not leak into the next
		// import.
		importInfos = new ExternalAnalysisImportInfos();
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return importInfos;
	}

	/**
	 * Adds the given {@link TestExecution} for import. The path is determined as:
	 * <ol>
	 * <li>TESTROOT: Prefix for all test cases. For internal use only.
	 * <li>PREFIX: Specified from the configuration, corresponds to the path to the test report within the repository.
	 * Empty if not configured.
	 * <li>SUFFIX: Automatically determined from data contained in the test reports. Implemented by subclasses.
	 * </ol>
	 */
	protected void reportTestExecution(TestExecution.Builder builder) {
		UniformPath path = UniformPath.testExecutionRoot();
		if (pathPrefix.isPresent()) {
			// The configured prefix sits between the test root and the subclass-provided path,
			// e.g. prefix "tests/unit" and path "a/B" give testRoot/tests/unit/a/B.
			path = path.resolve(UniformPathCompatibilityUtil.convertRelative(pathPrefix.get()));
		}
		path = path.resolve(RelativeUniformPath.of(builder.getUniformPath().getPathSegments()));
		// Duplicates are detected by the final string path, so the first reported execution is
		// kept and later ones are only logged.
		if (importInfos.getContainedPaths().contains(path.toString())) {
			// test class has been reported twice (same paths), ignore all but one
			getLogger().warn("Test cases with duplicate uniform path, ignoring all but one: " + path);
		} else {
			importInfos.addInfo(new ExternalAnalysisImportInfoTestExecution(path, builder.fromBuilder(path).build()));
		}
	}

	@Override
	public void setPathPrefix(Optional<String> pathPrefix) {
		this.pathPrefix = pathPrefix;
	}
}
