/*
 * Runs StyleCop on the added or changed token elements, turns its report into findings keyed by
 * uniform path and synchronizes them under the "stylecop" partition. process and executeStyleCop
 * share one FileToDiskWriter. The writer puts the sources on disk for the tool, and its temp
 * directory is then given to StyleCopReportAnalyzer as the prefix to strip from report paths
 * before lookup.
 */
package com.melnevo.index.findings;

import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/** Runs StyleCop and synchronizes the findings. */
@ASolmeRioProcessor(description = "Runs StyleCop and synchronizes the findings.")
public class StyleCopFindingsSychronizer extends FindingsSynchronizerBase {

	private static final String FINDING_PARTITION = "stylecop";

	/** The parameter 'settings-file'. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The StyleCop.settings file to be used.", optional = true)
	public String settingsFile = null;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getProcessorInfo());
		String report = executeStyleCop(contentIndex, contentDelta, settingsFile, getProcessorInfo(),
				fileToDiskWriter);
		StyleCopReportAnalyzer styleCopReportAnalyzer = new StyleCopReportAnalyzer(pathLookupIndex, getLogger());
		// Source paths in the report point into the writer's temp directory, so that same
		// directory is the prefix removed before each path is looked up.
		ListMap<String, IndexFinding> findings = styleCopReportAnalyzer.loadReport(report,
				fileToDiskWriter.getTempDirectory().getCanonicalPath());
		synchronizeFindings(findings, FINDING_PARTITION);
		return null;
	}

	/** Runs stylecop and returns the results as xml string */
	public static String executeStyleCop(TokenElementIndex contentIndex, KeyDelta contentDelta, String settingsFile,
			ISolmeRioProcessorInfo processorInfo, FileToDiskWriter fileToDiskWriter)
			throws StorageException, SolmeRioException, AssertionError {
		StyleCopExecutor styleCopExecutor = new StyleCopExecutor(
				contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings()));
		// init must run before addOutputParameters, which asks the processor info for a temp file
		// when given the tmp-dir template.
		styleCopExecutor.init(processorInfo);
		styleCopExecutor.extractor = fileToDiskWriter;
		styleCopExecutor.addOutputParameters("stylecop-results.xml", StyleCopExecutor.TMPDIR_VALUE);
		styleCopExecutor.settingsFile = settingsFile;
		return styleCopExecutor.process();
	}
}
