/*
 * Describes the FILE_SYSTEM connector: it names FileSystemChangeRetriever and
 * FileSystemContentUpdater as its blocks and gives each repository a file system cache index of
 * its own.
 */
package org.solmerio.engine.index.repository.filesystem;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;

/** Descriptor for the file system connector. */
public class FileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public FileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.FILE_SYSTEM);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		// The block is referred to by its fully qualified class name.
		return FileSystemChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return FileSystemContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);

		// Maps the fs-cache index that the connector asks for onto a per-repository name, e.g.
		// identifier repo1 gives repo1-fs-cache, so two repositories never share one cache.
		trigger.renameIndex(FileSystemCacheIndex.INDEX_NAME, repositoryIdentifier + "-" + FileSystemCacheIndex.INDEX_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);

		// The name must match the rename in setCommonParameters, or the blocks would be pointed at
		// an index that was never created.
		proxy.createProjectIndex(FileSystemCacheIndex.class, repositoryIdentifier + "-" + FileSystemCacheIndex
				.INDEX_NAME);
	}
}
