package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Loads {@link MetricThresholdConfiguration}s.
 */
public class MetricThresholdConfigurationLoader extends BinaryConfigurationLoaderBase {

    /** The file extension for metric thresholds configurations */
    public static final String EXTENSION = "tsthresholds";

    @Override
    protected void createConfiguration(IStorageSystemProvider rootStorageSystemProvider,
                                       SpecificationLoader specificationLoader,
                                       byte[] fileContent) throws StorageException, ServiceException {
        MetricThresholdConfigurationIndex metricThresholdIndex =
                IndexUtils.openGlobalIndex(rootStorageSystemProvider, MetricThresholdConfigurationIndex.class);
        SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
        MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(fileContent, metricThresholdIndex,
                specificationLoader, null, true, globalStorageSystem);
    }

}
