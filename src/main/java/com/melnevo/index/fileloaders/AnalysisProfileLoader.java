package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Loads {@link AnalysisProfile}s
 */
public class AnalysisProfileLoader extends BinaryConfigurationLoaderBase {

    /**
     * The file extension for analysis profiles
     */
    public static final String EXTENSION = "tsanalysisprofile";

    @Override
    protected void createConfiguration(IStorageSystemProvider mainStorageSystemProvider,
                                       SpecificationLoader specificationLoader,
                                       byte[] fileContent) throws StorageException, ServiceException {
        AnalysisProfileIndex analysisProfileIndex = IndexUtils.openAnalysisProfileIndex(mainStorageSystemProvider);
        AnalysisProfileUtils.createAnalysisProfile(fileContent, analysisProfileIndex, specificationLoader,
                IndexUtils.getGlobalPartition(mainStorageSystemProvider));
    }

}
