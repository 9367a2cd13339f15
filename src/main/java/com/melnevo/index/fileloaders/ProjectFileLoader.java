package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * {@link IFileLoader} to load projects from a given {@link File}. This does not handle any instance/project data,
 * they must be taken care of by the service.
 */
public class ProjectFileLoader implements IFileLoader {

	/** File extension of a Melnevo project. */
	public static final String EXTENSION = "tsproject";

	@Override
	public String loadFile(File file, IStorageSystemProvider mainStorageSystemProvider,
			IMessageBroker messageBroker, SpecificationLoader specificationLoader) throws IOException {
		String projectFile = FileSystemUtils.readFile(file);
		try {
			ProjectConfiguration projectConfiguration =
					MelnevoVersionContainer.fromXml(projectFile, ProjectConfiguration.class,
							EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			new ProjectCreator(mainStorageSystemProvider, messageBroker, specificationLoader, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.BACKUP)
					.createProject(projectConfiguration);
		} catch (InternalServiceException | StorageException | TriggerCompilationException |
				ProjectConfigurationException e) {
			throw new IOException("Failed to load project from file: " + file, e);
		}
		return "Successfully loaded: " + file;
	}
}
