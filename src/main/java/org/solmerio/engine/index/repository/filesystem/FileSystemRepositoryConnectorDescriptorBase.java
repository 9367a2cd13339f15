/*
 * Holds the input directory shared by file system connector descriptors, checks it in validate and
 * writes it to the trigger as the input.dir block parameter. Each such connector uses the branch
 * named default, and validateRevision rejects every revision string. Subclasses name the blocks
 * and may extend setCommonParameters and createIndexes.
 */
package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base descriptor for file system repository connectors. Subclasses provide the change retriever and
 * content updater.
 */
public abstract class FileSystemRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** Name of the default branch. */
	public static final String DEFAULT_BRANCH_NAME = "default";

	/**
	 * The input directory.
	 */
	@ConfigExposed(name = "Input directory", description = "The directory containing the code.")
	protected String inputDir;

	/** Base constructor. */
	protected FileSystemRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType, DEFAULT_BRANCH_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// An empty directory fails here, before any parameter is added; input.dir fills the
		// connector's baseDirectory field, declared with parameter input and attribute dir.
		checkNotEmpty(inputDir, "Input directory");
		trigger.addBlockParameter("input.dir", inputDir);

		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// The checks run empty, then not a directory, then unreadable, so a path to a plain file
		// stops at the directory check.
		if (StringUtils.isEmpty(inputDir)) {
			throw new ConnectorValidationException("Please enter an input directory path!");
		}

		File file = new File(inputDir);
		if (!file.isDirectory()) {
			throw new ConnectorValidationException("Directory does not exist: " + inputDir);
		}
		if (!file.canRead()) {
			throw new ConnectorValidationException("Cannot read from directory: " + inputDir);
		}
	}

	/**
	 * Revisions are not supported.
	 */
	@Override
	protected boolean validateRevision(String revision) {
		// File system connector does not support revisions
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		// The configured input directory path is reported as the repository URL.
		return inputDir;
	}
}
