package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;

/**
 * Project configuration contributor for the core analyses, i.e. core metrics, structuring, comment analysis, cloning
 * and language adjustments.
 */
public class AnalysisContributor extends AnalysisContributorBase {

	/**
	 * Registers the contributors of all core analyses.
	 */
	public AnalysisContributor() {
		// Each configuration is registered for all languages unless languages are passed, as with
		// the C/C++-style adjustment below; comment analysis is registered for code only.
		registerContributor(CoreConfiguration::new);
		registerContributor(CoreMetricConfiguration::new);
		registerContributor(StructuringConfiguration::new);
		registerCodeOnlyContributor(CommentAnalysisConfiguration::new);
		registerContributor(CloningConfiguration::new);
		registerContributor(LanguageAdjustmentConfiguration::new, ELanguage.CPP, ELanguage.OBJECTIVE_C);
	}

}
