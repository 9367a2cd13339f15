package com.melnevo.index.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Summarizes number of StyleCop findings into a single merged finding, if number of findings exceeds a given
 * threshold.
 */
@ASolmeRioProcessor(description = "Checks whether code is formatted to a given StyleCop config and"
		+ " creates a finding if the number of StyleCop violations exceeds a configurable threshold.")
public class CSFormattingAnalyzer extends FindingsSynchronizerBase {

	/** The partition the findings belong to. ID: {@value}. */
	private static final String FINDING_PARTITION = "cs-formatting";

	/** The StyleCop.settings file to be used for the check. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The StyleCop.settings "
			+ "file to be used.", optional = true)
	public String settingsFile = null;

	/** Default threshold for number of format violations in a file for which a converging finding should be created. */
	private static final int DEFAULT_FINDING_COUNT_THRESHOLD = 5;

	/** Threshold for number of format violation in a file for which a converging finding should be created. */
	@ASolmeRioFieldParameter(parameter = "violations", attribute = "threshold", description = "Threshold for number"
			+ " of findings for which a merged finding will be created.", optional = true)
	public int violationsThreshold = DEFAULT_FINDING_COUNT_THRESHOLD;

	@Override
	public Object process() throws SolmeRioException {
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getProcessorInfo());
		String report = StyleCopFindingsSychronizer.executeStyleCop(contentIndex, contentDelta, settingsFile,
				getProcessorInfo(), fileToDiskWriter);

		StyleCopReportAnalyzer styleCopReportAnalyzer =
				new StyleCopReportAnalyzer(pathLookupIndex, getLogger());
		ListMap<String, IndexFinding> allFindings =
				styleCopReportAnalyzer.loadReport(report, fileToDiskWriter.getTempDirectory().getCanonicalPath());
		PairList<String, ArrayList<IndexFinding>> filteredFindings = filterFindingsAndFillOffsets(allFindings);

		ListMap<String, IndexFinding> resultFindings = new ListMap<>();

		// Merge all findings per file into a single converging finding.
		for (int i = 0; i < filteredFindings.size(); i++) {
			String uniformPath = filteredFindings.getFirst(i);
			List<IndexFinding> findings = filteredFindings.getSecond(i);

			if (findings.size() > violationsThreshold) {
				String message = "Ensure usage of code formatter (" + findings.size() + " findings)";
				ElementLocation location = new ElementLocation(uniformPath, uniformPath);
				resultFindings.add(uniformPath, new IndexFinding("EnsureUsageOfCodeFormatter",
						"Formatting", message, location));
			}
		}

		synchronizeFindings(resultFindings, FINDING_PARTITION);
		return null;
	}
}
