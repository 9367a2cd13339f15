package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;

/** Base class for analysis contributors. */
public abstract class AnalysisContributorBase implements IAnalysisContributor {

	/** The global storage system. Temporary storage space. */
	protected SchemaAwareStorageSystem globalStorageSystem;

	/** List of registered analysis contributors. */
	private final PairList<IFactory<AnalysisConfigurationBase, ProjectConfigurationException>, IConfigurationDecider> configurations = new PairList<>();

	/**
	 * Used to define in contributeToTemplate, if the referenced configurations
	 * for this contributor should be active and added to the configuration
	 * template.
	 */
	@FunctionalInterface
	protected interface IConfigurationDecider {

		/**
		 * Returns whether the configuration that is added with this
		 * IConfigurationDecider should actually be included, based on the
		 * languages and analysis tools used for the current project
		 */
		public boolean shouldBeIncluded(Set<ELanguage> languages, Set<EAnalysisTool> tools);
	}

	/**
	 * Add the given analysis contributor. The configuration is included
	 * regardless of the languages or analysis tools.
	 *
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory) {
		// The decider always accepts, so the configuration is added whatever the languages and
		// tools are.
		registerContributor(contributorFactory, (languages, tools) -> true);
	}

	/**
	 * Add the given analysis contributor. The configuration is included if it
	 * uses the given tool.
	 *
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
			EAnalysisTool tool) {
		// Only the tool set is checked; the project's languages play no part.
		registerContributor(contributorFactory, (languages, tools) -> tools.contains(tool));
	}

	/**
	 * Add the given analysis contributor. The configuration is included if one
	 * or more of the given languages is part of the project.
	 *
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
			ELanguage... languages) {
		// Included if the project uses at least one of the given languages. If no languages are
		// passed, the intersection is always empty and the configuration is never included.
		registerContributor(contributorFactory, (templateLanguages, tools) -> !CollectionUtils
				.intersectionSet(templateLanguages, CollectionUtils.asHashSet(languages)).isEmpty());
	}

	/**
	 * Add the given analysis contributor. The configuration is only included if
	 * the used languages contain at least one code-language. This is
	 * defined in {@link IndexBasedAnalysisConstants#containsCodeLanguage}.
	 *
	 */
	protected void registerCodeOnlyContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory) {
		registerContributor(contributorFactory,
				(languages, tools) -> IndexBasedAnalysisConstants.containsCodeLanguage(languages));
	}

	/**
	 * Add the given analysis contributor. The configuration is only included if
	 * the given decider decides, it should.
	 *
	 */
	protected void registerContributor(
			IFactory<AnalysisConfigurationBase, ProjectConfigurationException> contributorFactory,
			IConfigurationDecider decider) {
		// Registration order is kept, and contributeToTemplate visits the factories in that order.
		configurations.add(contributorFactory, decider);
	}

	/** {@inheritDoc} */
	@Override
	public void contributeToTemplate(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools,
			SchemaAwareStorageSystem storageSystem) throws ProjectConfigurationException {
		// Every call asks each decider again and creates a new configuration from the factory.
		// Factories whose decider rejects the project are never invoked.
		for (int i = 0; i < configurations.size(); ++i) {
			IConfigurationDecider decider = configurations.getSecond(i);
			if (decider.shouldBeIncluded(languages, tools)) {
				// Assigned right before create(), so the factory runs with the storage system of
				// this call. If no decider accepts, the field keeps its earlier value.
				globalStorageSystem = storageSystem;
				AnalysisConfigurationBase configuration = configurations.getFirst(i).create();
				configuration.registerQualityIndicators(template, languages, tools);
			}
		}
	}

}
