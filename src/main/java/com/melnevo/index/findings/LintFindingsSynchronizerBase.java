package com.melnevo.index.findings;

import com.melnevo.index.configuration.tools.NodeJsLinterConfiguration;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for external lint tool analysis that can report compliance findings for code elements and writes these
 * findings into the index.
 */
public abstract class LintFindingsSynchronizerBase extends FindingsSynchronizerBase {

	/** The partition we store our findings in. */
	private final String partition;

	/** File extensions the linter can process. */
	private final Set<String> fileExtensions;

	/**
	 * Creates a new findings synchronizer that processes the given file extensions using the lint tool.
	 */
	protected LintFindingsSynchronizerBase(String partition, Collection<String> fileExtensions) {
		this.partition = partition;
		// Copied into a set so extension lookups per path are constant time and later changes to
		// the argument do not affect it.
		this.fileExtensions = new HashSet<>(fileExtensions);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Paths are selected by extension before reading the index, so files the linter cannot
		// handle are never loaded.
		List<String> keysToAnalyze = CollectionUtils
				.filter(contentDelta.getAddedOrChangedKeysAsStrings(), uniformPath -> fileExtensions
						.contains(UniformPathUtils.getExtension(uniformPath)));

		ListMap<String, IndexFinding> findings = new ListMap<>();

		// With nothing to analyze, or no report, the empty map is still synchronized, which clears
		// stale findings in the partition.
		if (!keysToAnalyze.isEmpty()) {
			List<TokenElementInfo> values = contentIndex.getValues(keysToAnalyze);

			Optional<String> report = executeLint(values);
			if (report.isPresent()) {
				findings = parseReport(report.get());
			}
		}

		synchronizeFindings(findings, partition);
		return null;
	}

	/**
	 * Executes the lint process for the given files. Returns the resulting raw report that will be parsed by
	 * {@link #parseReport(String)}.
	 */
	protected abstract Optional<String> executeLint(List<TokenElementInfo> elements) throws SolmeRioException;

	/**
	 * Parses the raw report (e.g. xml or json) and converts is in a {@link ListMap} of {@link IndexFinding}.
	 */
	protected abstract ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException;

	/**
	 * Returns the path to the executable, prepending the user supplied path if it is not empty. In case we need to
	 * start with .cmd on Windows, we attach that too.
	 */
	public static String getExecutablePath(String userSuppliedPath, String executableName, ISolmeRioLogger logger) {
		String path = executableName;
		if (!StringUtils.isEmpty(userSuppliedPath)) {
			// A configured path that does not exist falls back to the bare executable name, so
			// lookup continues via the system search path.
			if (new File(userSuppliedPath).exists()) {
				path = userSuppliedPath;
			} else {
				logger.warn("The user supplied " + executableName + " path " + userSuppliedPath + " does not exist. Trying " + executableName + " without any path prefix instead");
			}
		}
		return NodeJsLinterConfiguration.appendCmdSuffixIfWindows(path);
	}

	/**
	 * Checks that the settings file exists
	 */
	public static boolean checkSettingsFile(String settingsFile, ISolmeRioLogger logger) {
		// A null settings file yields false without logging; only a given but unreadable file is
		// reported as an error.
		if (settingsFile != null && !FileSystemUtils.isReadableFile(new File(settingsFile))){
			logger.error("Cannot read settings file: " + settingsFile);
			return false;
		} else if (settingsFile == null) {
			return false;
		}
		return true;
	}

}
