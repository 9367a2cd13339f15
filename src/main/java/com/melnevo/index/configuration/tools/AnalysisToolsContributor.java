package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Contributor for analysis tool contributors implemented by Melnevo. */
public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Constructor. */
	public AnalysisToolsContributor() {
		// Only the tools of the built EAnalysisTool list whose configurations are in the build are
		// registered.
		// Each tool is registered with a factory, not an instance, so a fresh configuration can be
		// built whenever one is needed.
		registerContributor(StyleCopConfiguration::new, EAnalysisTool.STYLECOP);
		registerContributor(PCLintConfiguration::new, EAnalysisTool.PC_LINT);
		registerContributor(FxCopConfiguration::new, EAnalysisTool.FXCOP);
		registerContributor(SPCopConfiguration::new, EAnalysisTool.SPCOP);
		registerContributor(CSCompilerWarningsConfiguration::new, EAnalysisTool.CS_COMPILER);
		registerContributor(PylintConfiguration::new, EAnalysisTool.PYLINT);
		// A lambda is used because this configuration needs globalStorageSystem, so a plain
		// constructor reference does not fit.
		registerContributor(() -> new CustomExternalMetricsConfiguration(globalStorageSystem),
				EAnalysisTool.CUSTOM_METRICS);
		registerContributor(CppcheckConfiguration::new, EAnalysisTool.CPPCHECK);
		registerContributor(ClangConfiguration::new, EAnalysisTool.CLANG);
		registerContributor(AstreeConfiguration::new, EAnalysisTool.ASTREE);
		registerContributor(ModelAdvisorConfiguration::new, EAnalysisTool.MODEL_ADVISOR);
		// Each custom-findings tool gets its own factory. The lambda captures the loop variable,
		// which is effectively final for each iteration.
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			registerContributor(() -> new ExternalAnalysisFindingsConfiguration(tool, globalStorageSystem), tool);
		}
	}
}
