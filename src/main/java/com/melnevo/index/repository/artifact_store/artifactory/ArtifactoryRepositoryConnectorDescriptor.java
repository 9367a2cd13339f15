/*
 * Holds the Artifactory connector's user-facing options and turns them into step parameters and
 * indexes for a project. The @ConfigExposed fields carry the options and their defaults.
 * setCommonParameters hands them to the trigger under the parameter names that
 * ArtifactoryRepositoryInfo reads. createArchiveIndex and renameArchiveIndex give the archive
 * index and the commit resolution cache per-connection names derived from repositoryIdentifier.
 * checkConnection validates the settings against the server, and the configuration data methods
 * maintain an extra URL mapping that includes the public context path.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jaxen.util.SingletonList;

public class ArtifactoryRepositoryConnectorDescriptor extends ArtifactStoreRepositoryConnectorDescriptorBase {

	/** Configuration key for the context path where Artifactory is publicly reachable. */
	public static final String PUBLIC_CONTEXT_PATH_OPTION = "Public Context Path";

	/** Default publicly reachable context path for an Artifactory instance. */
	public static final String DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH = "artifactory";

	/** Configuration key for the repository. */
	public static final String REPOSITORY_OPTION = "Repository";

	/** Configuration key for the name search pattern. */
	public static final String NAME_SEARCH_PATTERN_OPTION = "Name Search Pattern";

	/** Configuration key for the path search pattern. */
	public static final String PATH_SEARCH_PATTERN_OPTION = "Path Search Pattern";

	/** Configuration key for the exclude pattern. */
	public static final String ZIP_EXCLUDE_PATTERN_OPTION = "Zip Exclude Pattern";

	/** Configuration key for the full scan time interval. */
	public static final String FULL_SCAN_TIME_INTERVAL_OPTION = "Full Scan Interval";

	/**
	 * This value is required: checkConnection rejects null or empty before contacting the server.
	 */
	@ConfigExposed(name = REPOSITORY_OPTION, description = "The name of the repository to read from.")
	private String repositoryName;

	/**
	 * The default matches zip files by name. When the option is read from a connector
	 * configuration, ArtifactoryRepositoryInfo splits its text on commas and newlines.
	 */
	@ConfigExposed(name = NAME_SEARCH_PATTERN_OPTION, description = "The pattern on the simple name used for finding archive files."
			+ " Supported wildcards are '*' and '?'."
			+ " Separate multiple patterns with comma or newline.")
	private List<String> nameSearchPatterns = new ArrayList<>(List.of("*.zip"));

	@ConfigExposed(name = ZIP_EXCLUDE_PATTERN_OPTION, description = "Ant patterns used to exclude all archives whose full paths (path + name) match any of the given patterns."
			+ " Paths will be matched case-insensitively.")
	private List<String> zipExcludePatterns = new ArrayList<>();

	/**
	 * The default limits results to paths containing an uploads folder at any depth. In the AQL
	 * query, the path patterns form one OR, the name patterns form another, and the two are
	 * combined by AND.
	 */
	@ConfigExposed(name = PATH_SEARCH_PATTERN_OPTION, description = "The pattern on the full path used for finding archive files. Supported wildcards are '*' and '?'. "
			+ "Separate multiple patterns with comma or newline.")
	private List<String> pathSearchPatterns = new SingletonList("**/uploads/**");

	/**
	 * The default is "artifactory". The value is given to the client in checkConnection and is
	 * part of the extra URL used by storeConfigurationData.
	 */
	@ConfigExposed(name = PUBLIC_CONTEXT_PATH_OPTION, description = "The path which will be publicly used to access Artifactory. If Artifactory is accessible on the root of the server leave empty.")
	private String publicContextPath = DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH;

	/**
	 * This is passed to the trigger as a decimal string; the default of 60 is in seconds, and -1
	 * turns periodic full scans off.
	 */
	@ConfigExposed(name = FULL_SCAN_TIME_INTERVAL_OPTION, description = "The interval in which a full scan will be performed, in seconds."
			+ " Depending on the Artifactory instance, this can take a long time."
			+ " Might be necessary to detect deletions of older items."
			+ " Can be set to -1 to disable periodic full scans."
			+ " Please note that only full scans will remove any revisions which have been deleted in Artifactory from Melnevo.", visibility = EConfigVisibility.EXPERT)
	private long fullScanInterval = 60L;

	/** Constructor. */
	public ArtifactoryRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFACTORY);
	}

	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Base parameters are added first. The names used below must match the @StepParameter
		// names in ArtifactoryRepositoryInfo, or the values will not reach the step.
		super.setCommonParameters(triggerBuilder, proxy);
		triggerBuilder.addBlockParameter("repository-name", repositoryName);
		triggerBuilder.addBlockParameter("public-context-path", publicContextPath);
		// List options go through addBlockParameters so that each pattern is passed as its own
		// value.
		triggerBuilder.addBlockParameters("name-search-pattern", nameSearchPatterns);
		triggerBuilder.addBlockParameters("path-search-pattern", pathSearchPatterns);
		triggerBuilder.addBlockParameters("zip-exclude-pattern", zipExcludePatterns);
		triggerBuilder.addBlockParameter("full-scan-interval", Long.toString(fullScanInterval));
	}

	@Override
	protected void renameArchiveIndex(TriggerBuilder triggerBuilder) {
		// Both renames must produce the same names that createArchiveIndex uses. The source names
		// are the index names declared on the ArtifactoryRepositoryInfo fields.
		triggerBuilder.renameIndex(ArtifactoryArchiveIndex.BASE_NAME,
				ArtifactoryArchiveIndex.createIndexName(repositoryIdentifier));
		triggerBuilder.renameIndex("artifactory-commit-resolution-cache",
				repositoryIdentifier + "-artifactory-commit-resolution-cache");
	}

	@Override
	protected void createArchiveIndex(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// For example, identifier "conn1" creates "conn1-artifactory-archive-content" and
		// "conn1-artifactory-commit-resolution-cache".
		proxy.createProjectIndex(ArtifactoryArchiveIndex.class,
				ArtifactoryArchiveIndex.createIndexName(repositoryIdentifier));
		proxy.createProjectIndex(ArtifactoryCommitResolutionCacheIndex.class,
				repositoryIdentifier + "-artifactory-commit-resolution-cache");
	}

	@Override
	protected void checkConnection() throws ConnectorValidationException {
		// This is checked before a client is built, so a missing name fails without any network
		// call.
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}
		try {
			SimpleArtifactoryClient artifactoryClient = new SimpleArtifactoryClient(url, username, password,
					publicContextPath);
			// A false result covers both a missing repository and one the user cannot read, so the
			// message names both cases.
			if (!artifactoryClient.repositoryExists(repositoryName)) {
				throw new ConnectorValidationException("Repository '" + repositoryName +
						"' does not exist or is not readable for user '" + username + "'!");
			}
		} catch (RepositoryException e) {
			// Both exception types are wrapped so callers only ever see
			// ConnectorValidationException; the connection error keeps its underlying message.
			throw new ConnectorValidationException("Could not connect to Artifactory: " + e.getMessage(), e);
		} catch (ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Sets the repository name. */
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return ArtifactoryChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class.getName();
	}

	@Override
	protected String getRepositoryOrBucketName() {
		return repositoryName;
	}

	@Override
	protected List<String> getExcludePatterns() {
		return zipExcludePatterns;
	}

	@Override
	public void storeConfigurationData(ProjectStorageSystem stores) throws StorageException {
		super.storeConfigurationData(stores);
		// After the base storage, a URL-to-trigger mapping is stored for the URL that includes the
		// public context path.
		storeUrlToTriggerMapping(stores, getRepositoryUrlWithPublicContext());
	}

	@Override
	public void deleteConfigurationData(ProjectStorageSystem stores, String url) throws StorageException {
		super.deleteConfigurationData(stores, url);
		// This removes the data for the given URL and then for the public-context URL, mirroring
		// storeConfigurationData. The second call goes to the base implementation directly, not to
		// this override.
		super.deleteConfigurationData(stores, getRepositoryUrlWithPublicContext());
	}

	private String getRepositoryUrlWithPublicContext() {
		// Joins the server URL, context path, repository name and path suffix using this
		// descriptor's current values, so changing them between storing and deleting yields a
		// different URL.
		return concatenateAllNonEmpty(url, publicContextPath, getRepositoryOrBucketName(), pathSuffix);
	}
}
