/*
 * Collects the analysis configurations that make up this package by registering each one with the
 * base class in the constructor. Each registration passes a constructor reference rather than a
 * built instance, so creating the configuration objects is left to the base class. Three kinds of
 * registration appear: plain, code-only, and restricted to one language.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseAnalysisConfiguration;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.SimulinkAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.naming_convention.SimulinkNamingConventionAnalysisConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;

/** Externalized definition of all enabled contributions to this analysis package. */
public class AnalysisContributor extends AnalysisContributorBase {

	/** Creates a new instance. */
	public AnalysisContributor() {
		// Every registration below supplies a constructor reference, so no configuration object is
		// built by this constructor itself.
		registerContributor(CoreConfiguration::new);

		registerContributor(PreCommitAnalysisConfiguration::new);

		registerContributor(ArchitectureAnalysisConfiguration::new);

		registerContributor(NamingConventionConfiguration::new);

		registerCodeOnlyContributor(CommentedOutCodeAnalysisConfiguration::new);

		registerContributor(TestCoverageConfiguration::new);

		registerContributor(ChecksConfiguration::new);

		// The extra ELanguage argument ties this and the next two Simulink configurations to
		// ELanguage.SIMULINK, while the other registrations name no language.
		registerContributor(SimulinkAnalysisConfiguration::new,
				ELanguage.SIMULINK);

		registerContributor(SimulinkNamingConventionAnalysisConfiguration::new,
				ELanguage.SIMULINK);

		registerContributor(SimulinkCloneConfiguration::new,
				ELanguage.SIMULINK);

		registerContributor(WorkItemCoreConfiguration::new);

		registerContributor(WorkItemMetricsCoreConfiguration::new);

		registerContributor(DataflowAnalysisConfiguration::new);

		registerContributor(TaintAnalysisConfiguration::new);

		registerContributor(TestGapConfiguration::new);

		registerContributor(TestSupportConfiguration::new);

		registerCodeOnlyContributor(RedundantLiteralAnalysisConfiguration::new);

		registerCodeOnlyContributor(CopyrightLicenseAnalysisConfiguration::new);

		registerContributor(TeamAnalysisConfiguration::new);

		registerContributor(InconsistentCloneChangeAlertConfiguration::new);

		registerCodeOnlyContributor(ReviewAnalysisConfiguration::new);
	}

}
