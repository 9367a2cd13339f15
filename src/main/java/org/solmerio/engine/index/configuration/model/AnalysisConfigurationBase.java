package org.solmerio.engine.index.configuration.model;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for configurations that register quality indicators directly.
 */
public abstract class AnalysisConfigurationBase extends ConfigurationBase {

	/** Returns whether this is a core configuration. */
	public boolean isCoreConfiguration() {
		// Subclasses override this to mark themselves as core; the base answer is always false.
		return false;
	}

	/**
	 * Returns the classes of the configurations required by this one.
	 */
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Empty by default, meaning this configuration depends on no other configuration.
		return CollectionUtils.emptyList();
	}

	/**
	 * Register all quality indicators provided by this analysis to the given input
	 * template, for the given set of languages and tools.
	 */
	public abstract void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools);

	/**
	 * Provides a configuration modifier that can be used after project creation to
	 * further customize the project configuration. Returns null by default.
	 */
	public ProjectConfigurationModifierBase provideConfigurationModifier() {
		// Callers must handle null, which means no post-creation customization is offered.
		return null;
	}

	/**
	 * Applies options for the given quality indicator to the given
	 * {@link ProjectCreationProxy}. This must only be done for Quality indicators
	 * that are registered by this configuration.
	 */
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// default implementation does nothing.
	}
}
