package org.solmerio.engine.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Interface for objects that add descriptors to a
 * {@link ConfigurationTemplate}.
 */
public interface IAnalysisContributor {

	/**
	 * Adds objects to a configuration template for the given languages and
	 * tools.
	 */
	public void contributeToTemplate(ConfigurationTemplate configurationTemplate,
			Set<ELanguage> languages, Set<EAnalysisTool> tools, SchemaAwareStorageSystem storageSystem)
			throws ProjectConfigurationException;

}
