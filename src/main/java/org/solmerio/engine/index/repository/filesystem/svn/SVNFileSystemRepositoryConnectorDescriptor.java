/*
 * Configures a Subversion connector that keeps a checked-out workspace on disk and adds CMake,
 * build-command and extra-file-list settings to the SVN base descriptor. The annotated fields hold
 * user settings. setCommonParameters passes them to each trigger as block parameters. validate
 * checks the workspace before use and creates it when the parent directory allows. The external-id
 * index gets a name prefixed with the repository identifier, both when it is created in
 * createIndexes and when triggers are pointed at it, so the two names must stay identical.
 */
package org.solmerio.engine.index.repository.filesystem.svn;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.svn.SVNRepositoryConnectorDescriptor;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Descriptor for SVN connector. */
public class SVNFileSystemRepositoryConnectorDescriptor extends
		SVNRepositoryConnectorDescriptor {
	/**
	 * Required: validate rejects a null or empty value and either finds or creates this directory.
	 */
	@AConfigExposed(name = "Workspace Directory", visibility = EConfigVisibility.DEFAULT, description = "The directory into which the SVN Repository will be checked out. ")
	private String workspace;

	@AConfigExposed(name = "CMake Compilation Commands File", visibility = EConfigVisibility.DEFAULT, description = "The path where the CMake Compile Commands JSON file will be found after the build.")
	private String cmakeCompilationCommandsFile = "";
	
	@AConfigExposed(name= "Build Commands", visibility = EConfigVisibility.DEFAULT, description = "The commands to execute after each workspace update to run the build. Separated by ';' ")
	private String buildCommands = "";
	
	@AConfigExposed(name= "Include Additional File List Path", visibility = EConfigVisibility.DEFAULT, description = "Path to the file where a list of additional files to be included are specified.")
	private String includeAdditionalFileListPath = "";

	/** Constructor. */
	public SVNFileSystemRepositoryConnectorDescriptor(
			AccountCredentials credentials) {
		super("Subversion Workspace", "http://subversion.apache.org/",
				"Reads files from a Subversion (SVN) repository in a workspace directory (including externals). "
						+ "Supports file, https, svn, and ssh+svn protocols.",
				credentials);
		autoExpose();
	}

	/** Constructor. All other fields must be set in some other way. */
	public SVNFileSystemRepositoryConnectorDescriptor() {
		// Credentials stay null here, so they and the exposed fields must be filled in later.
		this(null);
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return "org.solmerio.engine.index.svn.SvnFileSystemChangeRetriever";
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return "org.solmerio.engine.index.svn.SvnFileSystemContentUpdater";
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// Base parameters go in first, and this class only adds the workspace, CMake, build and
		// file-list parameters on top.
		super.setCommonParameters(trigger);

		trigger.addBlockParameter("workspace.directory", workspace);
		trigger.addBlockParameter("cmake.commands-file", cmakeCompilationCommandsFile);
		
		trigger.addBlockParameter("build.commands", buildCommands);

		// Points triggers at the per-repository copy of the index, e.g. identifier "main" gives
		// "main-svn-external-id-to-info-mapping", the same name createIndexes builds.
		trigger.renameIndex(SvnExternalIdToInfoMappingIndex.INDEX_NAME,
				repositoryIdentifier + "-"
						+ SvnExternalIdToInfoMappingIndex.INDEX_NAME);
		
		// With no list configured, the empty default is passed on as is.
		trigger.addBlockParameter("includeAdditionalFiles.filePath",  includeAdditionalFileListPath);
	}

	/** Validation. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// A missing path fails right away, before any file-system check.
		if (workspace == null || workspace.isEmpty()) {
			throw new ConnectorValidationException(
					"Workspace path may not be empty!");
		}

		File workspaceFile = new File(workspace);
		if (!workspaceFile.exists()) {
			// we allow automatic (re-)creation of the work directory iff we
			// have sufficient permissions to do so
			File parentFile = workspaceFile.getAbsoluteFile().getParentFile();
			// The absolute path guarantees a parent even for a relative workspace; creating
			// "/data/ws" needs "/data" to exist and be readable and writable.
			if (!parentFile.exists() || !parentFile.canWrite()
					|| !parentFile.canRead()) {
				throw new ConnectorValidationException(
						"Workspace directory '" + workspace
								+ "' does not exist!");
			}

			try {
				FileSystemUtils.ensureDirectoryExists(workspaceFile);
			} catch (IOException e) {
				// An IOException is turned into a validation failure that keeps only the cause's
				// message.
				throw new ConnectorValidationException(
						"Could not ensure that the workspace was created: "
								+ e.getMessage());
			}
		}

		// Runs for both existing and newly created workspaces, so read and write access are always
		// required.
		if (!workspaceFile.canWrite() || !workspaceFile.canRead()) {
			throw new ConnectorValidationException(
					"Missing read AND write access to the workspace directory: "
							+ workspace);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.createIndexes(proxy);

		// Creates the repository-specific index named in setCommonParameters, stored compressed
		// and without rollback.
		proxy.createIndex(
				repositoryIdentifier + "-"
						+ SvnExternalIdToInfoMappingIndex.INDEX_NAME,
				SvnExternalIdToInfoMappingIndex.class,
				EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK);
	}
}
