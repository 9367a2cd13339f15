/*
 * Registers the built-in analysis configurations with the base class during construction, passing
 * each as a constructor reference through either registerContributor or
 * registerCodeOnlyContributor, with some calls also naming a single ELanguage. A static helper
 * looks up the Code Anomalies quality indicator on a given template under one shared name.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseAnalysisConfiguration;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/** Provides templates corresponding to built-in analysis engines */
public class AnalysisContributor extends AnalysisContributorBase {

	/** QI name for code anomalies */
	public static final String CODE_ANOMALIES_QI_NAME = "Code Anomalies";

	/** Constructor. */
	public AnalysisContributor() {
		// Each registration hands over a factory such as CoreConfiguration::new, not a built
		// instance, so the base class decides when the configuration objects are created.
		registerContributor(CoreConfiguration::new);
		registerContributor(PreCommitAnalysisConfiguration::new);
		registerContributor(ArchitectureAnalysisConfiguration::new);

		registerCodeOnlyContributor(FormattingConfiguration::new);
		registerContributor(NamingConventionConfiguration::new);
		registerCodeOnlyContributor(GeneralChecksConfiguration::new);
		registerContributor(TestCoverageConfiguration::new);
		// The two-argument form passes ELanguage.CS along with the factory, unlike the calls above
		// that name no language.
		registerContributor(CSFormattingConfiguration::new, ELanguage.CS);

		registerCodeOnlyContributor(ChecksConfiguration::new);
		// Both Simulink contributors pass ELanguage.SIMULINK.
		registerContributor(SimulinkAnalysisConfiguration::new, ELanguage.SIMULINK);
		registerContributor(SimulinkCloneConfiguration::new, ELanguage.SIMULINK);

		registerContributor(DataflowAnalysisConfiguration::new);
		registerContributor(TaintAnalysisConfiguration::new);
		registerContributor(TestGapConfiguration::new);

		registerContributor(TestImpactConfiguration::new);

		registerCodeOnlyContributor(RedundantLiteralAnalysisConfiguration::new);

		registerCodeOnlyContributor(CopyrightLicenseAnalysisConfiguration::new);

		registerContributor(TeamAnalysisConfiguration::new);

		registerContributor(InconsistentCloneChangeAlertConfiguration::new);

		registerCodeOnlyContributor(ReviewRatingConfiguration::new);
	}

	/**
	 * Returns the quality indicator for Code Anomalies, creating it if needed.
	 */
	public static QualityIndicatorTemplate getOrCreateCodeAnomaliesIndicator(ConfigurationTemplate template) {
		// Every caller goes through CODE_ANOMALIES_QI_NAME, so they all ask the template for the
		// same indicator name.
		return template.getOrCreateQualityIndicatorTemplate(CODE_ANOMALIES_QI_NAME);
	}

}
