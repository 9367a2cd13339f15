/*
 * Serves the global store of metric threshold configurations on top of ConfigurationServiceBase by
 * supplying its element type, index, validation, key, listing and permission scope. A
 * single-element GET either reports whether a configuration may be deleted or loads the
 * configuration. Built-in names are read from the storage of a project named by a query parameter,
 * and all other names are read from MetricThresholdConfigurationIndex. Either kind may have its
 * base configurations resolved into one evaluated configuration. Listing all can put three fixed
 * default names ahead of the names the caller's permissions make visible.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * This service enables the management of metric threshold configurations.
 */
@ASolmeRioService(id = MetricThresholdConfigurationService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.GLOBAL
})
@ASolmeRioServiceDoc(description = "Allows to manage metric thresholds.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_INCLUDE_DEFAULT_CONFIGURATIONS, description = "Whether to include default configurations"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_LOAD_WITH_BASE_CONFIGURATIONS, description = "Whether to fully load a configuration (including its base configurations)"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_PROJECT_NAME, description = "project name in order to load built-in configurations"),
		@ASolmeRioServiceParameterDoc(name = MetricThresholdConfigurationService.PARAM_CHECK_CAN_DELETE, description = "if this parameter is set, an empty string will be returned if the configuration with the given name can be deleted, an error message otherwise") })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "string", description = "In case of problems, the error message is returned (a string != "
		+ "success).")
public class MetricThresholdConfigurationService
		extends ConfigurationServiceBase<MetricThresholdConfiguration> {

	/** {@value} */
	public static final String SERVICE_NAME = "metric-threshold-configurations";

	/**
	 * Whether to include default configurations.
	 */
	public static final String PARAM_INCLUDE_DEFAULT_CONFIGURATIONS = "includeDefaultConfigurations";

	/**
	 * Whether to fully load a configuration (including its base
	 * configurations).
	 */
	public static final String PARAM_LOAD_WITH_BASE_CONFIGURATIONS = "loadWithBaseConfigurations";

	/** {@value} */
	public static final String PARAM_CHECK_CAN_DELETE = "checkCanDelete";

	/**
	 * The project name parameter used for loading built-in configurations
	 */
	public static final String PARAM_PROJECT_NAME = "projectName";

	/**
	 * Creates service
	 */
	public MetricThresholdConfigurationService() {
		// The class passed to the generic base matches the type parameter of
		// ConfigurationServiceBase.
		super(MetricThresholdConfiguration.class);
	}

	protected HttpResult elementGetQuery(String elementName,
			HttpQuery httpQuery) throws ServiceException, StorageException {
		// The delete check runs before any loading or permission check, so with this flag set the
		// configuration is not loaded and the serialized message (or null) is the whole response.
		if (httpQuery.getBooleanParameter(PARAM_CHECK_CAN_DELETE)) {
			return serializeObjectToHttp(getDeleteCheckResult(elementName),
					httpQuery);
		}
		MetricThresholdConfiguration thresholdConfiguration = getElement(
				elementName, httpQuery);

		// getElement returns null for an unknown stored name, and this turns that null into an
		// error instead of serializing it.
		if (thresholdConfiguration == null) {
			throw new StorageException("Configuration not found: " + elementName);
		}

		// Built-in configurations come from project storage rather than the global index, and only
		// the others go through checkGetPermissions.
		if (!MetricThresholdConfigurationDefaults
				.isBuiltInThresholdConfiguration(elementName)) {
			checkGetPermissions(thresholdConfiguration);
		}
		return serializeObjectToHttp(thresholdConfiguration, httpQuery);

	}

	// Returns null when nothing inherits the configuration, otherwise a message listing the
	// inheritors. Only direct children are found, because the name is compared with each entry's
	// own base name. For example, if A and B both name X as their base, checking X gives a message
	// ending in "[A, B]", while a configuration based on A is not listed.
	private String getDeleteCheckResult(String elementName)
			throws StorageException {
		List<String> derivingConfigurations = new ArrayList<>();

		for (Pair<String, MetricThresholdConfiguration> entry : getIndex()
				.getAllEntries()) {

			MetricThresholdConfiguration thresholdConfiguration = entry
					.getSecond();
			// Entries without a base are skipped before their base name is compared.
			if (thresholdConfiguration.hasBaseConfiguration() && elementName
					.equals(thresholdConfiguration.getBaseConfigurationName())) {
				derivingConfigurations.add(thresholdConfiguration.getName());
			}
		}
		if (derivingConfigurations.isEmpty()) {
			return null;
		}
		return "The configuration '" + elementName + "' cannot be deleted "
				+ "because the following configurations inherit it: "
				+ derivingConfigurations.toString();
	}

	// The load-with-base flag is read once and governs both which index lookup is used and whether
	// the result is flattened into an evaluated configuration.
	@Override
	protected MetricThresholdConfiguration getElement(
			String thresholdConfigurationName, HttpQuery httpQuery)
			throws StorageException {
		boolean fullyLoadConfiguration = httpQuery
				.getBooleanParameter(PARAM_LOAD_WITH_BASE_CONFIGURATIONS);

		// Built-in names never reach the index lookups below.
		if (MetricThresholdConfigurationDefaults
				.isBuiltInThresholdConfiguration(thresholdConfigurationName)) {
			return loadBuiltInThresholdConfiguration(thresholdConfigurationName,
					httpQuery, fullyLoadConfiguration);
		}

		MetricThresholdConfiguration thresholdConfiguration;
		if (fullyLoadConfiguration) {
			thresholdConfiguration = getIndex()
					.getConfigurationAndLoadBaseConfiguration(
							thresholdConfigurationName);
		} else {
			thresholdConfiguration = getIndex()
					.getConfigurationWithoutLoadingBaseConfiguration(
							thresholdConfigurationName);
		}

		// An unknown name yields null, and callers such as elementGetQuery decide how to report
		// it.
		if (thresholdConfiguration == null) {
			return null;
		}

		// With the flag set, the inherited settings are merged into a new evaluated configuration.
		// A MetricThresholdConfigurationException from that step is rethrown as a
		// StorageException, so callers see one exception type.
		if (fullyLoadConfiguration) {
			try {
				return thresholdConfiguration
						.createEvaluatedConfigurationFromBaseConfigurations();
			} catch (MetricThresholdConfigurationException e) {
				throw new StorageException(e);
			}
		}

		return thresholdConfiguration;
	}

	// Requires the project name parameter and throws a StorageException without it. The name may
	// be an alias, so it is resolved through the global ProjectIndex before that project's storage
	// system is opened. Loading then uses today's date without a time part.
	private MetricThresholdConfiguration loadBuiltInThresholdConfiguration(
			String thresholdConfigurationName, HttpQuery httpQuery,
			boolean fullyLoadConfiguration) throws StorageException {
		String projectName = httpQuery.getStringParameter(PARAM_PROJECT_NAME);
		if (projectName == null) {
			throw new StorageException("Project name parameter must be specified to "
					+ "load a built-in configuration");
		}
		ProjectIndex projectIndex = getGlobalStorageSystem()
				.openGlobalIndex(ProjectIndex.class, null);
		// The project storage is opened under the resolved name, not the alias given in the query.
		projectName = projectIndex.resolveAlias(projectName);
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils
				.openProjectStorageSystem(
						getServiceInfo().getRootStorageSystemProvider(),
						projectName);
		return ProjectThresholdConfigurationUtils.loadThresholdConfiguration(
				thresholdConfigurationName, fullyLoadConfiguration,
				projectName, projectStorageSystem, getGlobalStorageSystem(),
				DateUtils.getNowWithoutTime(), true);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected HttpResult elementsGetAllQuery(HttpQuery httpQuery)
			throws ServiceException, StorageException {
		// Without the flag, the base class answers the request unchanged.
		if (!httpQuery
				.getBooleanParameter(PARAM_INCLUDE_DEFAULT_CONFIGURATIONS)) {
			return super.elementsGetAllQuery(httpQuery);
		}

		List<String> thresholdConfigurationNames = new ArrayList<>();
		// The three default names always come first, followed by the visible stored names. The
		// list is not checked for duplicates.
		thresholdConfigurationNames
				.add("Melnevo Default");
		thresholdConfigurationNames
				.add("Project Default");
		thresholdConfigurationNames
				.add("Non Code Default");
		thresholdConfigurationNames.addAll(Arrays.asList(listElementNames()));

		// The names are sent as a plain string array rather than as configuration objects.
		String[] result = thresholdConfigurationNames
				.toArray(new String[thresholdConfigurationNames.size()]);
		return serializeObjectToHttp(result, httpQuery);
	}

	@Override
	protected MetricThresholdConfigurationIndex getIndex()
			throws StorageException {
		return openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
	}

	@Override
	protected void validateElement(
			MetricThresholdConfiguration metricThresholdConfiguration,
			SpecificationLoader specLoader)
			throws StorageException, InternalServiceException {
		// A MetricThresholdConfigurationException from validation is rethrown as an
		// InternalServiceException. Validation receives the index and global storage, so it can
		// look at other stored configurations.
		try {
			MetricThresholdConfigurationUtils
					.validateMetricThresholdConfiguration(
							metricThresholdConfiguration, specLoader, getIndex(),
							getGlobalStorageSystem());
		} catch (MetricThresholdConfigurationException e) {
			throw new InternalServiceException(e);
		}
	}

	@Override
	protected String getElementKey(MetricThresholdConfiguration element) {
		// Configurations are keyed by their own name, which the delete check also compares against
		// base names.
		return element.getName();
	}

	// Lists only the configurations that the current permissions make visible, reduced to their
	// names. elementsGetAllQuery uses this when defaults are included.
	protected String[] listElementNames() throws StorageException {
		return CollectionUtils.toArray(CollectionUtils.map(
				getPermissions().getVisibleMetricThresholdConfigurations(
						getIndex()),
				(configuration) -> {
					return configuration.getName();
				}),
				String.class);
	}

	@Override
	protected MetricThresholdConfiguration[] listElements()
			throws StorageException {
		// Returns the same permission-filtered set as listElementNames, but as full configuration
		// objects.
		return CollectionUtils.toArray(getPermissions()
				.getVisibleMetricThresholdConfigurations(getIndex()),
				MetricThresholdConfiguration.class);
	}

	@Override
	protected EBasicPermissionScope getPermissionScope() {
		return EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS;
	}

}
