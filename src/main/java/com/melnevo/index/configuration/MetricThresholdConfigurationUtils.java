/*
 * Turns serialized metric threshold configurations into MetricThresholdConfiguration objects and
 * stores them in the index. createMetricThresholdConfiguration parses and migrates the XML bytes,
 * optionally validates the result, checks permissions when a ServicePermissions is given, and
 * writes the configuration under its name. validateMetricThresholdConfiguration loads the base
 * configurations into the object, runs the object's own adjustment and validation, and then runs
 * the checks in ProjectValidationUtils. Configuration and storage errors are rethrown as
 * InternalServiceException with the cause attached.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Utility functions for metric threshold configuration. */
public class MetricThresholdConfigurationUtils {

	/**
	 * The class has only static members, and the private constructor keeps it from being
	 * instantiated.
	 */
	private MetricThresholdConfigurationUtils() {
		// Intentionally empty
	}

	/**
	 * Returns the {@link MetricThresholdConfiguration} from the possibly older version provided in a byte array.
	 */
	/* package */ static MetricThresholdConfiguration parseAndMigrateThresholdConfiguration(byte[] xmlContent)
			throws InternalServiceException {
		// Passes the current version constant and a label to MelnevoVersionContainer, which builds
		// a current-version configuration from XML that may be in an older version.
		return MelnevoVersionContainer.fromXml(xmlContent,
				MetricThresholdConfiguration.class, EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				"metric threshold configuration");
	}

	/** Validates the given new metric threshold configuration and creates it if validation was successful. */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
			MetricThresholdConfigurationIndex metricThresholdIndex, SpecificationLoader loader,
			ServicePermissions permissions, boolean validate, SchemaAwareStorageSystem globalStorageSystem)
			throws ServiceException {
		// Parsing happens outside the try block, so an InternalServiceException from parsing
		// propagates unwrapped.
		MetricThresholdConfiguration metricThresholdConfiguration = parseAndMigrateThresholdConfiguration(data);

		try {
			if (validate) {
				validateMetricThresholdConfiguration(metricThresholdConfiguration, loader, metricThresholdIndex,
						globalStorageSystem);
			}

			// A null permissions argument skips both permission checks below.
			if (permissions != null) {
				MetricThresholdConfiguration currentMetricThresholdConfiguration = metricThresholdIndex
						.getConfigurationWithoutLoadingBaseConfiguration(metricThresholdConfiguration.getName());
				// Existence is decided by name, without loading base configurations. If nothing is
				// stored under the name, the caller needs the global create permission; otherwise
				// the caller needs EDIT on that name.
				if (currentMetricThresholdConfiguration == null) {
					permissions.checkGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);
				} else {
					permissions.checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
							metricThresholdConfiguration.getName(), EBasicPermission.EDIT);
				}
			}

			// The configuration's name is the index key, the same name used for the existence
			// check above.
			metricThresholdIndex.setValue(metricThresholdConfiguration.getName(), metricThresholdConfiguration);
			return metricThresholdConfiguration;
		} catch (MetricThresholdConfigurationException e) {
			// The cause's message is appended, so a cause message "X" becomes "Configuration is
			// invalid: X".
			throw new InternalServiceException("Configuration is invalid: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new InternalServiceException(
					"Storage error during creation of metric threshold configuration: " + e.getMessage(), e);
		}
	}

	/**
	 * Loads the base configurations of the given {@link MetricThresholdConfiguration} and validates it.
	 */
	public static void validateMetricThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration,
			SpecificationLoader specificationLoader, MetricThresholdConfigurationIndex metricThresholdIndex,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, InternalServiceException, MetricThresholdConfigurationException {
		// Base configurations are loaded first, so adjustAndValidateData runs on an object that
		// already has its base configurations loaded into it.
		metricThresholdIndex.loadBaseConfigurations(metricThresholdConfiguration);
		metricThresholdConfiguration.adjustAndValidateData();
		try {
			ProjectValidationUtils.validateMetricThresholdConfiguration(specificationLoader,
					metricThresholdConfiguration, globalStorageSystem);
		} catch (IOException e) {
			// This method does not declare IOException, so the exception is wrapped in
			// InternalServiceException.
			throw new InternalServiceException(e);
		}
	}
}
