/*
 * A configurable processor that builds an SVN filesystem repository connection. It combines the
 * inherited connection settings with its own parameters: the workspace, the cache and
 * external-mapping indexes, and optional CMake, build and additional-file settings. The optional
 * string parameters default to empty strings. createConnection fills default exclusions if none
 * are configured and reads the account credentials. It then passes everything, including the
 * joined repository URL, into a new SVNFileSystemRepositoryConnection.
 */
package org.solmerio.engine.index.repository.filesystem.svn;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.filesystem.FileSystemCacheIndex;
import org.solmerio.engine.index.repository.svn.SVNRepositoryConnector;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates an SVN filesystem repository connection. */
@ASolmeRioProcessor(description = "Creates an SVN filesystem repository connection.")
public class SVNFileSystemRepositoryConnector extends SVNRepositoryConnector {

	/** The workspace directory. */
	@ASolmeRioFieldParameter(parameter = "workspace", attribute = "directory", description = "The directory into which the SVN repository is checked out "
			+ "and on which external commands are to be executed.")
	public String workingDirectory;

	/** The CMake output path. */
	@ASolmeRioFieldParameter(parameter = "cmake", attribute = "commands-file", description = "The path where the CMake Compile Commands JSON file will be found "
			+ "after the build.", optional = true)
	public String cmakeCompilationCommandsFile = "";

	/** The build command. */
	@ASolmeRioFieldParameter(parameter = "build", attribute = "commands", description = "The commands to execute after each workspace update "
			+ "to run the build. Separated by ';' ", optional = true)
	public String buildCommands = "";

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "cache", attribute = "rw-index", description = "The content index.")
	public FileSystemCacheIndex cacheIndex;

	/** The mapping index to store all data about external repositories. */
	@ASolmeRioFieldParameter(parameter = "svn-external-id-to-info-mapping", attribute = "rw-index", description = "Index storing the external repository information.")
	public SvnExternalIdToInfoMappingIndex mappingIndex;

	/** Path to additional file list path. */
	@ASolmeRioFieldParameter(parameter = "includeAdditionalFiles", attribute = "filePath", description = "Path to the file where a list of additional files are specified.", optional = true)
	public String includeAdditionalFileListPath = "";

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(Long startRevision)
			throws RepositoryException {
		// This mutates the inherited list itself, so after the first call it is non-empty and
		// later calls keep the same defaults rather than re-adding them.
		if (excludedDirectories.isEmpty()) {
			excludedDirectories.addAll(DEFAULT_EXCLUDED_DIRECTORIES);
		}
		// The credentials supply the base URL, username and password used below.
		AccountCredentialsOption accountCredentials = getAccountCredentials();

		// The URL is the credential URL forced to end in "/" plus pathSuffix with a leading "/"
		// stripped, so exactly one slash separates them. For example, "root" with "/trunk" and
		// "root/" with "trunk" both give "root/trunk".
		return new SVNFileSystemRepositoryConnection(connectionIdentifier,
				StringUtils.ensureEndsWith(accountCredentials.url, "/")
						+ StringUtils.stripPrefix(pathSuffix, "/"),
				accountCredentials.username, accountCredentials.password,
				workingDirectory, patternSupport, startRevision,
				repositoryPaths, excludedDirectories, cacheIndex, mappingIndex,
				getLogger(), cmakeCompilationCommandsFile, buildCommands,
				includeAdditionalFileListPath);
	}
}
