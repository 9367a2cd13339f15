/*
 * Serves a project's stored configuration on GET and creates or updates a project from a submitted
 * configuration on PUT. PUT parses the body and checks its identifiers. It then checks create or
 * edit permission, depending on whether the id already exists, and validates the analysis profile
 * and connectors. Next it either creates the project or, with only-config-update, decides whether
 * a reanalysis is needed and refreshes accordingly. Validation stores the connector descriptors it
 * builds in the instance list currentConnectors. The reanalysis check compares that list field by
 * field against descriptors rebuilt from the stored configuration, so validation must run first in
 * the same request. Configuration and trigger errors come back as a ProjectUpdateResult flagged
 * false rather than as exceptions.
 */
package com.melnevo.service.project;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Service for creating a new project based on a project configuration.
 */
@ASolmeRioService(id = "create-project", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for creating a new project based on a project configuration.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ProjectConfiguration", description = "Returns the configuration used for creation of the project named as the closing part of the URL."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success' or an error message.", description = "The configuration for the project is expected as the body of the post request (java type ConnectorConfiguration).") })
@ASolmeRioServiceParameterDoc(name = ProjectCreationService.ONLY_CONFIG_UPDATE_PARAMETER_NAME, description =
/**/"Parameter for indicating that a PUT request should only update the"
+ "\tproject configuration as opposed to creating a new project.")
@MelnevoServiceCriticalEvent(method = EHttpMethod.PUT, message = "Project creation event")
public class ProjectCreationService extends SolmeRioServiceBase {

	/** Parameter name needed for updating a project */
	protected static final String ONLY_CONFIG_UPDATE_PARAMETER_NAME = "only-config-update";

	/** Parameter name needed for triggering a reanalysis if required. */
	protected static final String REANALYZE_IF_REQUIRED = "reanalyze-if-required";

	/** Allows resolving project configuration by project id instead of alias */
	protected static final String SKIP_ALIAS_RESOLUTION = "skip-alias-resolution";

	/** The current instantiated connectors */
	private final List<ConnectorDescriptorBase> currentConnectors = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Rejects every method except GET and PUT before the target is used.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);

		// The target may be a project id or an alias; only the GET path resolves aliases.
		String projectOrAlias = query.getTarget();
		if (query.getMethod() == EHttpMethod.GET) {
			// The configuration is returned with aliases resolved, unless the
			// skip-alias-resolution parameter is set.
			return serializeObjectToHttp(
					getProjectConfiguration(projectOrAlias, query.getBooleanParameter(SKIP_ALIAS_RESOLUTION)), query);
		}
		return serializeObjectToHttp(processPutRequest(query), query);
	}

	/**
	 * @see ProjectService
	 */
	private ProjectConfiguration getProjectConfiguration(String projectOrAlias, boolean skipAliasResolution)
			throws StorageException, UnauthorizedException {
		// Permission is checked against the name as given, before any alias resolution takes
		// place.
		getPermissions().checkProjectPermission(projectOrAlias, EProjectPermission.VIEW);

		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		if (!skipAliasResolution) {
			projectOrAlias = projectIndex.resolveAlias(projectOrAlias);
		}
		// The read goes through retrieveProjectConfig, so the connector option maps come back
		// sorted by visibility.
		return retrieveProjectConfig(projectOrAlias, getServiceInfo().getRootStorageSystemProvider());
	}

	/**
	 * @see ProjectService
	 */
	private ProjectService.ProjectUpdateResult processPutRequest(HttpQuery query)
			throws ServiceException, StorageException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		// The whole PUT body is deserialized as a ProjectConfiguration.
		ProjectConfiguration projectConfiguration = parseObjectFromHttp(query, ProjectConfiguration.class);

		// Identifiers are checked before any permission check or storage access. A problem becomes
		// a bad request, with the validator's message after a fixed prefix.
		Optional<String> errorMessage = projectConfiguration.validateIdentifiers();
		if (errorMessage.isPresent()) {
			throw new BadRequestException("Project could not be created. " + errorMessage.get());
		}
		String projectId = projectConfiguration.getId();
		ProjectCreator projectCreator = new ProjectCreator(getServiceInfo().getRootStorageSystemProvider(),
				getServiceInfo().getMessageBroker(), getServiceInfo().getSpecificationLoader(),
				Optional.of(getUser().getUsername()),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		// A new id needs the global create-projects permission, and an existing id needs edit
		// permission on that project. The lookup skips alias resolution, so only a real project id
		// counts as existing.
		if (projectIndex.getProjectWithoutAliasResolution(projectId) == null) {
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		} else {
			getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
		}
		return getProjectUpdateResult(query, projectConfiguration, projectCreator);
	}

	/**
	 * @see ProjectService
	 */
	private ProjectService.ProjectUpdateResult getProjectUpdateResult(HttpQuery query,
			ProjectConfiguration projectConfiguration, ProjectCreator projectCreator)
			throws ServiceException, StorageException {
		// The summary only labels the log entry written on failure. It switches to the update
		// wording once the update path is taken.
		String errorSummary = "Error while creating project.";
		try {
			// Validation must come first: it fills currentConnectors, which the update path's
			// reanalysis check compares against.
			validateProjectConfiguration(projectConfiguration);
			if (query.getBooleanParameter(ONLY_CONFIG_UPDATE_PARAMETER_NAME)) {
				errorSummary = "Error while updating/re-analyzing project.";
				// The update path returns here and skips the admin grant below, which applies only
				// to newly created projects.
				return getUpdateOrReAnalysisResult(projectConfiguration, projectCreator,
						query.getBooleanParameter(REANALYZE_IF_REQUIRED));
			} else {
				projectCreator.createProject(projectConfiguration);
			}

			ProjectInfo projectInfo = openGlobalIndex(ProjectIndex.class, null)
					.getProjectWithoutAliasResolution(projectConfiguration.getId());
			// The creator of a new project becomes its admin, looked up by id without alias
			// resolution.
			getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Trigger and configuration errors are logged and reported as a failed result carrying
			// the exception message. Storage and service exceptions still propagate.
			getLogger().error(errorSummary, e);
			return new ProjectService.ProjectUpdateResult(e.getMessage(), false);
		}
		return new ProjectService.ProjectUpdateResult("success", true);
	}

	/**
	 * @see ProjectService
	 */
	private ProjectService.ProjectUpdateResult getUpdateOrReAnalysisResult(ProjectConfiguration projectConfiguration,
			ProjectCreator projectCreator, boolean reAnalyzeIfRequired)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// There are three outcomes. If no reanalysis is needed, the project is refreshed with the
		// flag true and the result reads "success"/false. If one is needed and was requested, the
		// project is refreshed with the flag false and the reanalysis result is returned. If one
		// is needed but was not requested, nothing is refreshed and the result reads
		// "success"/true.
		boolean reAnalysisRequired = projectReAnalysisRequired(projectConfiguration);

		if (!reAnalysisRequired) {
			projectCreator.refreshProject(projectConfiguration, true);
		} else if (reAnalyzeIfRequired) {
			projectCreator.refreshProject(projectConfiguration, false);
			return ProjectReanalysisService.triggerReanalysis(projectConfiguration.getId(), getServiceInfo());
		}
		return new ProjectService.ProjectUpdateResult("success", reAnalysisRequired);
	}

	/** Checks whether updating the project requires a re-analysis */
	private boolean projectReAnalysisRequired(ProjectConfiguration newProjectConfig)
			throws StorageException, ProjectConfigurationException {
		// The stored configuration is loaded by the new configuration's id. The new configuration
		// still carries its profile name because validation only changed a clone.
		ProjectConfiguration oldProjectConfig = retrieveProjectConfig(newProjectConfig.getId(),
				getServiceInfo().getRootStorageSystemProvider());
		AnalysisProfile oldEmbeddedAnalysisProfile = oldProjectConfig.getEmbeddedProfile();
		// The old profile name comes from the embedded profile if one is stored, otherwise from
		// the stored profile name. For example, old "A" and new "B" requires a reanalysis.
		if (oldEmbeddedAnalysisProfile == null) {
			if (!oldProjectConfig.getAnalysisProfileName().equals(newProjectConfig.getAnalysisProfileName())) {
				return true;
			}
		} else if (!oldEmbeddedAnalysisProfile.getName().equals(newProjectConfig.getAnalysisProfileName())) {
			return true;
		}
		// The old connectors are rebuilt through the same loading and validation as the new ones,
		// so both lists hold comparable descriptors.
		List<ConnectorDescriptorBase> oldConnectors = new ArrayList<>();
		retrieveAndValidateConnectors(oldProjectConfig, oldConnectors);
		return connectorsRequireReAnalysis(oldConnectors);
	}

	/**
	 * Retrieves the stored configuration of the given project with the option
	 * maps of its connectors sorted
	 */
	public static ProjectConfiguration retrieveProjectConfig(String projectName,
			IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
		// The project's storage is opened by name and wrapped so its project-level meta index can
		// be read.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(projectName));
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// The configuration is held as a typed value in the project's meta index.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		// Ensure the option map of each connector is sorted by visibility
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			// A fresh descriptor is created per connector type only to supply the option
			// descriptors that define the ordering.
			ConnectorDescriptorBase connectorDescriptor = ConfigRegistry.getInstance()
					.createConnectorDescriptor(connectorConfiguration.getType());
			// The connector's option map is reordered to follow its options sorted by the
			// visibility comparator.
			connectorConfiguration.sortOptionMap(CollectionUtils.sort(connectorDescriptor.getOptions(),
					ConfigOptionDescriptorBase.getByVisibilityComparator()));
		}

		return projectConfiguration;
	}

	/**
	 * Returns true if updated connectors were added or if the configuration of
	 * existing connectors required a re-analysis
	 */
	private boolean connectorsRequireReAnalysis(List<ConnectorDescriptorBase> oldConnectors) {
		// check if connectors were added or removed
		if (oldConnectors.size() != currentConnectors.size()) {
			// A different connector count always counts as a change, whatever the individual
			// connectors contain.
			return true;
		} else {
			// Connectors are paired by position. Swapping two connectors of different types can
			// therefore count as a change even when neither connector was edited.
			for (int i = 0; i < oldConnectors.size(); i++) {
				try {
					if (connectorRequiresReAnalysis(oldConnectors.get(i), currentConnectors.get(i))) {
						return true;
					}
				} catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
					// A reflection failure is logged with its stack trace, and that pair is
					// treated as unchanged while the loop moves on to the next pair.
					getLogger()
							.warn("Exception during comparison of old and updated connector: " + e.getMessage() + "\n"
									+ Arrays.toString(e.getStackTrace()));
				}
			}
		}
		return false;
	}

	/**
	 * Compares two similar ConnectorDescriptorBase-objects and reports
	 * differences in connector fields that require re-analysis
	 */
	private static boolean connectorRequiresReAnalysis(ConnectorDescriptorBase connectorBefore,
			ConnectorDescriptorBase connectorAfter)
			throws IllegalArgumentException, IllegalAccessException, SecurityException {
		// Only fields marked with ConfigExposed and changeRequiresReAnalysis are compared; the
		// new connector's class defines which fields are checked.
		for (Field field : ReflectionUtils.getAllFields(connectorAfter.getClass())) {
			// The new connector's class decides which fields count. A field present only in the
			// old class is never examined.
			if (fieldChangeRequiresReAnalysis(field)) {
				// Access is forced because the compared fields may be private.
				field.setAccessible(true);
				Object newValue = field.get(connectorAfter);

				// The matching old field is found by name, and its absence in the old class counts
				// as a change.
				Field oldField = ReflectionUtils.getField(connectorBefore.getClass(), field.getName());
				if (oldField == null) {
					return true;
				}
				oldField.setAccessible(true);
				Object oldValue = oldField.get(connectorBefore);

				// Values are compared by their string form, so null and an empty string are
				// treated as equal. Values whose toString output matches are treated as unchanged.
				if (!safeToString(oldValue).equals(safeToString(newValue))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Catches null values that would cause an exception for toString. */
	private static String safeToString(Object value) {
		// Null maps to the empty string, so a null field never throws during the comparison.
		if (value == null) {
			return "";
		} else {
			return value.toString();
		}
	}

	/** Returns true if the field's change required a re-analysis */
	private static boolean fieldChangeRequiresReAnalysis(Field field) {
		// A field counts only if it carries ConfigExposed and has changeRequiresReAnalysis set.
		ConfigExposed exposedConfig = field.getAnnotation(ConfigExposed.class);
		return exposedConfig != null && exposedConfig.changeRequiresReAnalysis();
	}

	/**
	 * Checks projects configuration against profiles and uses validation method
	 * of specific connectors.
	 *
	 * @throws ProjectConfigurationException
	 *             If the Configuration is not valid
	 */
	private void validateProjectConfiguration(ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {

		IStorageSystemProvider storageSystemProvider = getServiceInfo().getRootStorageSystemProvider();

		// The profile is looked up by name in the analysis profile index. A missing profile
		// throws, and the caller reports that as a failed result.
		AnalysisProfile analysisProfile = IndexUtils.openAnalysisProfileIndex(storageSystemProvider)
				.getValue(projectConfiguration.getAnalysisProfileName());
		if (analysisProfile == null) {
			throw new ProjectConfigurationException(
					"Analysis profile not found: " + projectConfiguration.getAnalysisProfileName());
		}
		// The configuration is cloned so that embedding the profile and clearing its name below
		// leave the caller's object, which is later created or refreshed, untouched.
		projectConfiguration = SerializationUtils.cloneBySerialization(projectConfiguration,
				Thread.currentThread().getContextClassLoader());
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		projectConfiguration.setAnalysisProfileName(null);

		// The connectors are validated into currentConnectors, the list that
		// connectorsRequireReAnalysis later compares with the stored connectors.
		retrieveAndValidateConnectors(projectConfiguration, currentConnectors);
	}

	/** Attempts to validate the given connectors */
	private void retrieveAndValidateConnectors(ProjectConfiguration projectConfig,
			List<ConnectorDescriptorBase> connectorListToFill) throws ProjectConfigurationException, StorageException {

		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();

		// Connectors are initialized for the current user against global storage and the external
		// credentials index, with project creation as the reason.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(
				Optional.of(getUser().getUsername()), globalStorageSystem,
				globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
			// Each connector is loaded and validated in order. The first invalid one throws, and
			// descriptors added before it remain in the list.
			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadAndValidateConnector(connector, context,
					null);
			// Descriptors are appended in configuration order, so list positions match connector
			// positions for the pairwise comparison.
			connectorListToFill.add(connectorDescriptor);
		}
	}
}
