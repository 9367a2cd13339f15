/*
 * Collects rule definitions from a Roslyn report for the inherited descriptor-creation base. The
 * class supplies the analysis tool, a fixed analysis group name and a parser. The parser reads the
 * JSON report and merges the rules of every run into the map that the base passes in.
 */
package com.melnevo.service.findings;

import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynRule;

import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

/** Service for updating finding descriptors with Roslyn report info. */
@ASolmeRioService(id = "custom-roslyn-findings", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Given a Roslyn findings report in the payload, this service updates the specified "
		+ "analysis profile by adding the rules from the report to the analysis profile."
		+ " In addition, the finding schema of all projects referencing the profile are updated.")
public class CustomRoslynFindingDescriptorCreationService
		extends FindingDescriptorCreationServiceBase<RoslynRule> {

	/** Analysis group for Roslyn custom analyzer findings. */
	private static final String ROSLYN_CUSTOM_ANALYZERS_ANALYSIS_GROUP = "Roslyn Custom Analyzers";

	@Override
	protected EAnalysisTool getTool() {
		// Identifies the tool whose rules this parser produces.
		return EAnalysisTool.ROSLYN;
	}

	@Override
	protected String getAnalysisGroupName() {
		// All rules read from these reports are placed under one constant group name.
		return ROSLYN_CUSTOM_ANALYZERS_ANALYSIS_GROUP;
	}

	@Override
	protected void parseReport(String report, Map<String, RoslynRule> rulesById)
			throws SolmeRioException {

		// The whole report string is deserialized from JSON into a RoslynReport before any rule is
		// read.
		RoslynReport roslynReport = JsonUtils.deserializeFromJsonWithNullCheck(report, RoslynReport.class);

		for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
			// Rules of all runs go into one map keyed by rule id. For a standard Map, if runs 1
			// and 2 both define the same id, the rule from run 2 replaces the one from run 1.
			rulesById.putAll(run.getRules());
		}
	}

}
