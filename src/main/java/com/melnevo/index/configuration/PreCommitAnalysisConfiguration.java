/*
 * Sets up the pre-commit upload analysis for a project by creating two project indexes and two
 * triggers. configureProject creates the indexes first, then the triggers, all through the same
 * proxy. Quality indicator registration only registers this configuration with the template.
 * isCoreConfiguration reports it as a core configuration.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadPersister;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;

/**
 * Configuration for analyses upon commit.
 */
public class PreCommitAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Name for the staging index containing changed files during commit
	 */
	public static final String PRECOMMIT_UPLOAD_CHANGES_INDEX = "precommit-upload-changes";

	/**
	 * Name for the staging index containing commit tree
	 */
	public static final String PRECOMMIT_COMMIT_TREE_INDEX = "precommit-commit-tree";

	/**
	 * Constructor
	 */
	public PreCommitAnalysisConfiguration() {
		autoExpose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Either step can throw ProjectConfigurationException, so a failure while creating the
		// indexes means no triggers are created.
		createIndexes(proxy);
		createTriggers(proxy);
	}

	/**
	 * Creates all local indexes for this configuration.
	 */
	private static void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Only the commit tree index gets an explicit name, PRECOMMIT_COMMIT_TREE_INDEX; the
		// staging index is created without a name argument.
		proxy.createProjectIndex(CommitTreeIndex.class, PRECOMMIT_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(PreCommitUploadStagingIndex.class);
	}

	/**
	 * Creates all triggers for this configuration.
	 */
	private static void createTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The retriever trigger goes to the base-class helper together with the proxy, which
		// creates it; unlike the persister trigger, it is not passed to proxy.createTrigger here.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(PreCommitUploadChangeRetriever.class));
		// The persister trigger is created with PARALLEL concurrency.
		proxy.createTrigger(new TriggerBuilder(PreCommitUploadPersister.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate projectTemplate, Set<ELanguage> languages,
			Set<EAnalysisTool> enabledTools) {
		// The languages and enabledTools arguments are ignored, so the registration is the same
		// whatever they contain.
		projectTemplate.registerConfiguration(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

}
