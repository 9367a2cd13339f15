/*
 * Configures C#-only analysis tools whose findings come from the RAËX compiler integration,
 * passing tool, category, description path and mappings file to the base with an empty final
 * argument. Project configuration first requires a working dotnet installation, then makes sure
 * one parallel trigger for the RAËX findings synchronizer exists, and only then hands over to the
 * base. Quality-indicator registration adds this configuration to the template before the base
 * registration runs.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.raex.RaexFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.io.DotNetUtils;

/**
 * Base-class for configurations of third-party-tools that originate from the RAËX-compiler-integration.
 */
public abstract class RaexConfigurationBase extends ToolConfigurationBase {

	/** The name of the finding category/quality indicator */
	public static final String CATEGORY_NAME = "RA\u00cbX";

	/**
	 * Creates a new instance.
	 */
	protected RaexConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionPath,
			String mappingsFile) throws ProjectConfigurationException {
		super(tool, categoryName, descriptionPath, mappingsFile, "");
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This runs first, so a missing dotnet installation aborts with a
		// ProjectConfigurationException before any trigger is added to the proxy.
		ensureDotnetIsInstalled();
		TriggerBuilder triggerBuilder = new TriggerBuilder(RaexFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// Every subclass builds the same synchronizer trigger here, so checking the block name
		// first ensures it is created only once even when several RAËX configurations are set up
		// for one project.
		if (!proxy.isTriggerAlreadyCreated(triggerBuilder.getSimpleBlockName())) {
			proxy.createTrigger(triggerBuilder);
		}
		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
		super.registerQualityIndicators(template, languages, tools);
	}

	private static void ensureDotnetIsInstalled() throws ProjectConfigurationException {
		// A null result means dotnet was found; any other value is a status message that becomes
		// the exception text.
		String dotnetInstallationStatus = DotNetUtils.checkDotnetIsInstalled();
		if (dotnetInstallationStatus != null) {
			throw new ProjectConfigurationException(dotnetInstallationStatus);
		}
	}

	@Override
	protected Set<ELanguage> determineLanguages(String ruleId) {
		// Every rule id maps to C#, whatever its content.
		return Set.of(ELanguage.CS);
	}

}
