package com.melnevo.index.configuration;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.index.code_ownership.CodeOwnershipSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the team analysis: provides the project's {@link CodeOwnershipIndex}, which records per file the
 * authors who changed it and which the code ownership views of the team read, and the
 * {@link CodeOwnershipSynchronizer} that fills it from each commit. Part of every project.
 */
public class TeamAnalysisConfiguration extends AnalysisConfigurationBase {

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> relevantTools) {
		// The team analysis produces neither findings nor metrics, so it adds no analysis group.
		template.registerConfiguration(this);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!proxy.isProjectIndexAlreadyCreated(CodeOwnershipIndex.class)) {
			proxy.createProjectIndex(CodeOwnershipIndex.class);
		}
		proxy.createTrigger(new TriggerBuilder(CodeOwnershipSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}
}
