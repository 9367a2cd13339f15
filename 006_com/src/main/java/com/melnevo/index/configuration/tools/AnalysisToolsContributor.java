package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Contributor for analysis tool contributors implemented by Melnevo. */
public class AnalysisToolsContributor extends AnalysisContributorBase {

	/** Constructor. */
	public AnalysisToolsContributor() {
		// Each tool is registered with a factory, not an instance, so a fresh configuration can be
		// built whenever one is needed.
		registerContributor(FindbugsConfiguration::new, EAnalysisTool.FINDBUGS);
		registerContributor(ClangConfiguration::new, EAnalysisTool.CLANG);
		registerContributor(ClangTidyConfiguration::new, EAnalysisTool.CLANG_TIDY);
		registerContributor(CppcheckInternalConfiguration::new, EAnalysisTool.CPPCHECK_INTERNAL);
		registerContributor(StyleCopConfiguration::new, EAnalysisTool.STYLECOP);
		// SONAR_LINT is registered twice, once with the C# configuration and once with the general
		// one.
		registerContributor(SonarLintCsConfiguration::new, EAnalysisTool.SONAR_LINT);
		registerContributor(SonarLintConfiguration::new, EAnalysisTool.SONAR_LINT);
		registerContributor(SwiftLintConfiguration::new, EAnalysisTool.SWIFT_LINT);
		registerContributor(PCLintConfiguration::new, EAnalysisTool.PC_LINT);
		registerContributor(FxCopConfiguration::new, EAnalysisTool.FXCOP);
		registerContributor(SPCopConfiguration::new, EAnalysisTool.SPCOP);
		registerContributor(CSCompilerWarningsConfiguration::new, EAnalysisTool.CS_COMPILER);
		registerContributor(PylintConfiguration::new, EAnalysisTool.PYLINT);
		registerContributor(CodeInspectorConfiguration::new, EAnalysisTool.CODE_INSPECTOR);
		registerContributor(ESLintConfiguration::new, EAnalysisTool.ESLINT);
		registerContributor(ABAPLintConfiguration::new, EAnalysisTool.ABAPLINT);
		// A lambda is used because this configuration needs globalStorageSystem, so a plain
		// constructor reference does not fit.
		registerContributor(() -> new CustomExternalMetricsConfiguration(globalStorageSystem),
				EAnalysisTool.CUSTOM_METRICS);
		registerContributor(CppcheckConfiguration::new, EAnalysisTool.CPPCHECK);
		registerContributor(AstreeConfiguration::new, EAnalysisTool.ASTREE);
		registerContributor(ModelAdvisorConfiguration::new, EAnalysisTool.MODEL_ADVISOR);
		registerContributor(LegacyRaexConfiguration::new, EAnalysisTool.RAEX);
		registerContributor(MypyConfiguration::new, EAnalysisTool.MYPY);
		registerContributor(JQAssistantConfiguration::new, EAnalysisTool.JQASSISTANT);
		// Each custom-findings tool gets its own factory. The lambda captures the loop variable,
		// which is effectively final for each iteration.
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			registerContributor(() -> new ExternalAnalysisFindingsConfiguration(tool, globalStorageSystem), tool);
		}
	}
}
