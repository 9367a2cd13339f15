/*
 * Turns raw bytes into a current-version metric threshold configuration, then optionally validates
 * it, checks the caller's permissions and stores it in the index.
 * createMetricThresholdConfiguration runs these steps in a fixed order: parse, validate, check
 * permissions, store. It rethrows validation, storage and permission failures as
 * MigrationException, so callers handle one checked type. Validation first loads base
 * configurations into the object, then adjusts and validates its data, and finally checks it
 * against global storage.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import jakarta.ws.rs.ForbiddenException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class MetricThresholdConfigurationUtils {

	static MetricThresholdConfiguration parseAndMigrateThresholdConfiguration(byte[] xmlContent)
			throws MigrationException {
		// Parses the bytes with MelnevoVersionContainer.fromJson, migrating them up to
		// EMetricThresholdConfigurationVersion.CURRENT_VERSION before the object is returned.
		return MelnevoVersionContainer.fromJson(xmlContent, null, MetricThresholdConfiguration.class,
				EMetricThresholdConfigurationVersion.CURRENT_VERSION, "metric threshold configuration");
	}

	/**
	 * Parses a metric threshold configuration from the given input, optionally validates it, checks the permissions
	 * if given and stores it in the index.
	 */
	public static MetricThresholdConfiguration createMetricThresholdConfiguration(byte[] data,
																				  MetricThresholdConfigurationIndex metricThresholdIndex,
																				  @Nullable ServicePermissions permissions,
																				  boolean validate,
																				  GlobalStorageSystem globalStorageSystem)
			throws MigrationException {
		// Parsing sits outside the try block, so its MigrationException propagates unchanged
		// instead of being rewrapped below.
		MetricThresholdConfiguration metricThresholdConfiguration = parseAndMigrateThresholdConfiguration(data);

		try {
			if (validate) {
				// adjustAndValidateData may change the parsed object, so the stored configuration
				// is the adjusted one, not the raw input.
				validateMetricThresholdConfiguration(metricThresholdConfiguration, metricThresholdIndex,
						globalStorageSystem);
			}

			// Passing null permissions skips every permission check. The configuration is then
			// stored with no access control applied here.
			if (permissions != null) {
				// The lookup by name decides between create and edit. No existing entry requires
				// the global create permission; an existing entry requires EDIT on that named
				// configuration. The lookup does not load base configurations.
				MetricThresholdConfiguration currentMetricThresholdConfiguration =
						metricThresholdIndex.getConfigurationWithoutLoadingBaseConfiguration(metricThresholdConfiguration.getName());
				if (currentMetricThresholdConfiguration == null) {
					permissions.checkGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS);
				} else {
					permissions.checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
							metricThresholdConfiguration.getName(), EBasicPermission.EDIT);
				}
			}

			// Reached only after validation and permission checks succeed, so a rejected
			// configuration is never written to the index.
			metricThresholdIndex.setThresholdConfiguration(metricThresholdConfiguration);

			return metricThresholdConfiguration;
		} catch (MetricThresholdConfigurationException e) {
			// Each catch keeps the original exception as the cause and prefixes its message with
			// the failing phase.
			throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
		} catch (StorageException e) {
			throw new MigrationException("Storage error during creation of metric threshold configuration: " +
					e.getMessage(), e);
		} catch (ForbiddenException e) {
			throw new MigrationException("Permission issues during creation of metric threshold configuration: " +
					e.getMessage(), e);
		}
	}

	/**
	 * Validates the input metric threshold configuration against the index.
	 */
	public static void validateMetricThresholdConfiguration(
			MetricThresholdConfiguration metricThresholdConfiguration,
			MetricThresholdConfigurationIndex metricThresholdIndex,
			GlobalStorageSystem globalStorageSystem) throws StorageException, MetricThresholdConfigurationException {
		// Base configurations are loaded first so that the data adjustment and the project-level
		// checks below can see inherited values.
		metricThresholdIndex.loadBaseConfigurations(metricThresholdConfiguration);
		metricThresholdConfiguration.adjustAndValidateData();
		ProjectValidationUtils.validateMetricThresholdConfiguration(metricThresholdConfiguration, globalStorageSystem);
	}

}
