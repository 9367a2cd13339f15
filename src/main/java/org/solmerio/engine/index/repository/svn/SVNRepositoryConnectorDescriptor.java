package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase;

/**
 * Descriptor for Subversion (SVN) repositories. The main branch is "trunk",
 * further branches are the directories below "branches".
 */
public class SVNRepositoryConnectorDescriptor extends CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/** The name of the main branch of an SVN repository. */
	public static final String DEFAULT_BRANCH_NAME = "trunk";

	/** Whether the svn:externals are followed. */
	@ConfigExposed(name = "Enable Externals", visibility = EConfigVisibility.ADVANCED, description = "If enabled, the svn:externals of the repository are followed and their files are read as well.")
	public boolean enableExternals = false;

	/** Ant-like patterns of the externals to follow. */
	@ConfigExposed(name = "Included externals", visibility = EConfigVisibility.ADVANCED, description = "Ant patterns describing the paths of the externals to follow (only if externals are enabled). Values can be separated by commas or entered on separate lines.", multilineText = true)
	public final List<String> externalsIncludePatterns = new ArrayList<>();

	/** Ant-like patterns of the externals not to follow. */
	@ConfigExposed(name = "Excluded externals", visibility = EConfigVisibility.ADVANCED, description = "Ant patterns describing the paths of the externals not to follow (only if externals are enabled). Values can be separated by commas or entered on separate lines.", multilineText = true)
	public final List<String> externalsExcludePatterns = new ArrayList<>();

	/** Constructor. */
	public SVNRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.SVN, DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return SvnChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return SvnContentUpdater.class.getName();
	}

	/** Returns the name of the log cache index of this repository. */
	private String getLogCacheIndexName() {
		return repositoryIdentifier + "-" + SvnLogCacheIndex.NAME;
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// Each repository gets its own log cache; the name must match the rename in
		// setCommonParameters.
		proxy.createProjectIndex(SvnLogCacheIndex.class, getLogCacheIndexName());
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("externals.enabled", Boolean.toString(enableExternals));
		trigger.addBlockParameters("externals-include.pattern", externalsIncludePatterns);
		trigger.addBlockParameters("externals-exclude.pattern", externalsExcludePatterns);
		trigger.renameIndex(SvnLogCacheIndex.NAME, getLogCacheIndexName());
		super.setCommonParameters(trigger);
	}
}
