/*
 * Describes the TFS repository connector for project configuration. It exposes the branch path
 * suffix and the branch lookup paths as advanced options, names TfsChangeRetriever and
 * TfsContentUpdater as the processing blocks, and creates a TfsRepositoryInfoIndex per repository.
 * It also writes the options into the trigger as block parameters. Validation checks the server
 * settings through TfsConnection and requires a path suffix starting with "$/". Without branch
 * support, the branch is named "main".
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.tfs.TfsConnection;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.string.StringUtils;

/** Descriptor for TFS repositories. */
public class TfsRepositoryConnectorDescriptor
		extends
		CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/** The name of the branch used for repositories without branch support. */
	public static final String DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE = "main";

	/**
	 * The path suffix within a branch. This makes sure that also repositories
	 * that contain only parts of the repository can be correctly analyzed
	 */
	@ConfigExposed(name = "Branch path suffix", visibility = EConfigVisibility.ADVANCED, description = "The subfolder to analyze within each branch. If empty all folders beneath the branch folder are analyzed.")
	protected String branchPathSuffix;

	/** Auto-expose list of subPaths in which to search for branches */
	@ConfigExposed(name = "Branch lookup paths", visibility = EConfigVisibility.ADVANCED, description = "Sub paths (relative to the directory denoted by "
			+ "Path suffix"
			+ ") in which to look for branches. Values can be separated by commas or entered on separate lines. \nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> branchLookupPaths = new ArrayList<>();

	public static final String BRANCH_LOOKUP_PATHS_OPTION = "Branch lookup paths";

	/** Constructor. */
	public TfsRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.TFS, DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		// Block names are fully qualified class names, e.g.
		// com.melnevo.index.repository.tfs.TfsChangeRetriever.
		return TfsChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return TfsContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// The index name is the repository identifier plus BASE_NAME; identifier "repo1" gives
		// "repo1-tfs-repository-infos", so repositories with different identifiers get separate
		// indexes.
		proxy.createProjectIndex(TfsRepositoryInfoIndex.class,
				repositoryIdentifier + "-" + TfsRepositoryInfoIndex.BASE_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		checkNotEmpty(url, "Server");

		// The branch suffix parameter is omitted for a missing or empty suffix.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			trigger.addBlockParameter("branch-suffix.value", branchPathSuffix);
		}

		// Each lookup path becomes one branch-lookup-path value, matching the repeatable parameter
		// that TfsRepositoryConnector.addBranchLookupPath receives.
		trigger.addBlockParameters("branch-lookup-path.value", branchLookupPaths);

		// Renaming to the same identifier-based name used in createIndexes lets the connector's
		// tfs-repository-infos parameter resolve to this repository's index.
		trigger.renameIndex(TfsRepositoryInfoIndex.BASE_NAME, repositoryIdentifier
				+ "-" + TfsRepositoryInfoIndex.BASE_NAME);

		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void handlePathSuffix() {
		// Intentionally empty: the path suffix is kept as entered
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The connection settings are validated before the path suffix format is checked.
		TfsConnection.validate(url, username, password);

		String pathSuffix = getPathSuffix();
		// The suffix must be a TFS server path such as "$/Project" or "$/Project/src"; "Project"
		// or an empty suffix is rejected.
		if (StringUtils.isEmpty(pathSuffix) || !pathSuffix.startsWith("$/")) {
			throw new ConnectorValidationException("Please enter the project path into path suffix. The format is: $/<PROJECT_NAME>/"
					+ " followed by a path in the project if you want to limit the analysis to a specific path.");
		}
	}

}
