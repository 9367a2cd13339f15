/*
 * Describes the multi-version file system connector. It names the processor classes that retrieve
 * changes and update content, and lists revision directories for connections. Validation checks
 * that the input directory has at least one subdirectory, that every subdirectory name parses as a
 * revision, and that the earliest timestamp is above 1.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Repository adapter implementation for {@link MultiVersionFileSystemRepositoryConnection}.
 */
public class MultiVersionFileSystemRepositoryConnectorDescriptor extends
		FileSystemRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnectorDescriptor() {
		// Registers this descriptor under the multi-version file system connector type.
		super(ERepositoryConnector.MULTI_VERSION_FILE_SYSTEM);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return MultiVersionFileSystemChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return MultiVersionFileSystemContentUpdater.class.getName();
	}

	/**
	 * Directories (revisions) in the base dir
	 */
	/* package */ static List<String> getRevisionDirectoryNames(File baseDirectory) {
		// Only non-hidden directories count as revisions, and plain files are skipped; listFiles
		// gives no guaranteed order, so callers sort by timestamp themselves.
		File[] filesInDirectory = baseDirectory.listFiles(file -> file.isDirectory() && !file.isHidden());
		// listFiles returns null when the path is not a readable directory, and the empty list
		// then makes validate report that no revisions were found.
		if (filesInDirectory == null) {
			// directory does not exist or cannot be listed
			return Collections.emptyList();
		}

		return CollectionUtils.map(Arrays.asList(filesInDirectory), File::getName);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// Directory names are read from the configured input directory at validation time.
		List<String> directoryNames = getRevisionDirectoryNames(new File(inputDir));

		if (directoryNames.isEmpty()) {
			throw new ConnectorValidationException("No revisions/subdirectories found!");
		}

		List<MultiVersionFileSystemCommit> allCommits = new ArrayList<>();
		for (String name : directoryNames) {
			// A name such as "dev_12_3" parses as timestamp 12 on branch dev, with a parent at
			// timestamp 3 on the default branch; a name like "v1.0" fails.
			try {
				// This constructor may throw an exception if the directory
				// name does not match the expected revision pattern.
				allCommits.add(new MultiVersionFileSystemCommit(name, defaultBranchName));
			} catch (RepositoryException e) {
				throw new ConnectorValidationException(e);
			}
		}

		// The minimum is chosen by timestamp alone, ignoring branch names.
		MultiVersionFileSystemCommit firstCommit = Collections.min(allCommits);

		// For directories "1" and "5", the earliest timestamp is 1, so validation fails.
		if (firstCommit.getTimestamp() < 2) {
			// the earliest timestamp must be greater than 1
			throw new ConnectorValidationException("The timestamp of the directory \""
					+ firstCommit.getDirectoryName() + "\"must be greater than 1.");
		}
	}

}
