/*
 * Runs PCLint over the indexed content through PCLintExecutor and stores the findings from its XML
 * report. process first obtains the report text. It then parses that text with a fresh
 * PCLintReportReader and passes the resulting map to synchronizeFindings under the pclint-internal
 * partition. The settings file, the executable path and the include directories collected by
 * addAdditionalIncludePath are bundled into the executor settings. Include paths must therefore be
 * added before process runs.
 */
package com.melnevo.index.findings.pclint;

import com.melnevo.index.findings.FindingsSynchronizerBase;
import com.melnevo.index.tools.PCLintExecutor;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Runs PCLint and synchronizes the findings.
 */
@ASolmeRioProcessor(description = "Runs PCLint and synchronizes the findings.")
public class PCLintFindingsSynchronizer extends FindingsSynchronizerBase {

	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The PCLint config file to be used.", optional = true)
	public String settingsFile = null;

	@ASolmeRioFieldParameter(parameter = "pc-lint-path", attribute = "file", description = "The PCLint executable to be used.", optional = true)
	public String pcLintExecutablePath = null;

	/**
	 * Handed to the executor together with the meta index; neither is used directly in this class.
	 */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "r-index", description = "Basic token element index")
	public BasicTokenElementIndex basicTokenElementIndex;

	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index", description = "Meta index.")
	public MetaIndex metaIndex;

	/** Additional include paths */
	private final Set<String> additionalIncludePaths = new HashSet<>();

	private static final String FINDING_PARTITION = "pclint-internal";

	/**
	 * Adds an additional path.
	 */
	@ASolmeRioParameter(name = "additional-include", description = "Path to a directory containing additoinal includes")
	public void addAdditionalIncludePath(
			@ASolmeRioAttribute(name = "path", description = "The path") String path) {
		// Backed by a set, so registering the same path twice keeps a single entry.
		additionalIncludePaths.add(path);

	}

	@Override
	public Object process() throws SolmeRioException {
		// If running PCLint or parsing its report throws, the exception propagates before
		// synchronizeFindings is reached.
		String report = executePCLint();
		PCLintReportReader pcLintReportReader = new PCLintReportReader(pathLookupIndex, getLogger());
		// A new reader is created per run because the reader accumulates findings in its own map.
		ListMap<String, IndexFinding> findings = pcLintReportReader.loadReport(report);
		synchronizeFindings(findings, FINDING_PARTITION);
		// The processor produces no output object; its effect is the synchronized findings.
		return null;
	}

	/** Executes PCLint and returns a recent generated report as string. */
	private String executePCLint() throws SolmeRioException {
		// The executor receives the inherited content delta and content index alongside this
		// processor's settings.
		PCLintExecutor pcLintExecutor = new PCLintExecutor(getProcessorInfo(), contentDelta, contentIndex,
				basicTokenElementIndex, metaIndex,
				new PCLintExecutor.PCLintExecutorSettings(settingsFile, pcLintExecutablePath, additionalIncludePaths));
		return pcLintExecutor.execute();
	}

}
