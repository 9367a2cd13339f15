package com.melnevo.index.fileloaders;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Default implementation for fileloaders that load a file as a binary array and delegate creating the configuration
 * file.
 */
public abstract class BinaryConfigurationLoaderBase implements IFileLoader {

    @Override
    public String loadFile(File file, IStorageSystemProvider mainStorageSystemProvider,
                           IMessageBroker messageBroker, SpecificationLoader specificationLoader) throws IOException {

        try {
            byte[] fileContent = FileSystemUtils.readFileBinary(file);
            createConfiguration(mainStorageSystemProvider, specificationLoader, fileContent);
        } catch (StorageException | ServiceException e) {
            throw new IOException("Failed loading configuration:" + e.getMessage(), e);
        }
        return "Successfully loaded: " + file;
    }

    /**
     * Creates the corresponding configuration for the binary file.
     *
     * @param mainStorageSystemProvider main storage system provider for the whole application
     * @param specificationLoader       specification loader
     * @param fileContent               the binary content of the file to import
     */
    protected abstract void createConfiguration(IStorageSystemProvider mainStorageSystemProvider,
                                                SpecificationLoader specificationLoader,
                                                byte[] fileContent) throws StorageException, ServiceException;

}
