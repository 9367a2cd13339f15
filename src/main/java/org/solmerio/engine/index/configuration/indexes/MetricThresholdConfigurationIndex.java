package org.solmerio.engine.index.configuration.indexes;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The {@link MetricThresholdConfiguration}s.
 */
@Index(name = MetricThresholdConfigurationIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.BACKUP})
public class MetricThresholdConfigurationIndex extends LastChangeTrackingValueIndexBase<MetricThresholdConfiguration>
		implements IGlobalIndex {

	/** Name of index */
	public static final String INDEX_NAME = "metric-threshold-configurations";

	/** Constructor. */
	public MetricThresholdConfigurationIndex(IStore store) {
		super(store);
	}

	/**
	 * This is overridden to prevent accidental usage. It is better to call one of the
	 * specialized methods instead.
	 *
	 * @see #getConfigurationWithoutLoadingBaseConfiguration(String)
	 * @see #getConfigurationAndLoadBaseConfiguration(String)
	 */
	@SuppressWarnings("javadoc")
	@Override
	@Deprecated
	public MetricThresholdConfiguration getValue(String thresholdConfigurationName) throws StorageException {
		// Behaves exactly like the two named variants' shared lookup; the deprecation only pushes
		// callers to say whether the base chain should be resolved.
		return super.getValue(thresholdConfigurationName);
	}

	/**
	 * Method to get a configuration stored in this index. The base configurations are not
	 * explicitly loaded.
	 *
	 * @param thresholdConfigurationName
	 *            the name of the configuration.
	 * @throws StorageException
	 *             if an error occurs
	 */
	public MetricThresholdConfiguration getConfigurationWithoutLoadingBaseConfiguration(
			String thresholdConfigurationName) throws StorageException {
		return super.getValue(thresholdConfigurationName);
	}

	/**
	 * Method to get a configuration stored in this index. The base configuration will also be
	 * loaded recursively.
	 *
	 * @param thresholdConfigurationName
	 *            the name of the configuration.
	 * @throws StorageException
	 *             if an error occurs or one of the base configurations does not exist
	 */
	public MetricThresholdConfiguration getConfigurationAndLoadBaseConfiguration(
			String thresholdConfigurationName) throws StorageException {
		// A missing configuration gives null without an exception; only an existing one has its
		// base chain attached.
		MetricThresholdConfiguration configuration = super.getValue(thresholdConfigurationName);
		if (configuration != null) {
			loadBaseConfigurations(configuration);
		}
		return configuration;
	}

	/**
	 * Loads the chain of base configurations of this configuration, stopping at the first configuration
	 * without a base configuration or whose base configuration is already loaded.
	 *
	 * @throws StorageException
	 *             Exception if the base configuration is missing.
	 */
	public void loadBaseConfigurations(MetricThresholdConfiguration configuration) throws StorageException {
		MetricThresholdConfiguration currentConfiguration = configuration;

		// Stops at a configuration without a base name, or at one whose base object is already
		// attached, so a chain resolved earlier causes no further reads.
		while (currentConfiguration.hasBaseConfiguration() && !currentConfiguration.getBaseConfiguration()
				.isPresent()) {
			String baseConfigurationName = currentConfiguration.getBaseConfigurationName();
			// Loaded without its own chain; the next loop iteration resolves that chain instead of
			// recursing.
			MetricThresholdConfiguration baseConfiguration = getConfigurationWithoutLoadingBaseConfiguration(
					baseConfigurationName);
			// The configurations before this point already have their bases set, so a failure
			// leaves the chain partly attached.
			if (baseConfiguration == null) {
				throw new StorageException(
						"Base configuration (" + currentConfiguration.getBaseConfigurationName() + ") of "
								+ currentConfiguration.getName() + " does not exist.");
			}
			currentConfiguration.setBaseConfiguration(baseConfiguration);
			currentConfiguration = baseConfiguration;
		}
	}

	/**
	 * Calculates the content hash of the global metric threshold configurations. This is derived from
	 * the last change timestamp of the threshold configurations, or -1 if there is none.
	 */
	public static String createContentHash(IStorageInfo storageInfo)
			throws StorageException {
		MetricThresholdConfigurationIndex index = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
		// Example: a last-change timestamp of 42 gives "42"; an index with no recorded change
		// gives "-1".
		return String.valueOf(index.getLastChangeTimestamp().orElse(-1L));
	}

}
