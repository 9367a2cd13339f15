package org.solmerio.engine.service.accounts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentials.ConnectorTypeInfo;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.ICredentialsBasedConnectorDescriptor;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service which provides CRUD operations for external credentials. Passwords
 * are masked before being sent to the client. If an update contains the masked
 * password, the stored password is kept.
 */
@ASolmeRioService(id = "external-credentials", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for CRUD operations on external credentials.")
@ASolmeRioServiceMethodDocs(value = {
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns accounts or a single account.", returnValue = "External credentials (Java type ExternalCredentialsData) or a list of external credentials (Java Type List<ExternalCredentialsData>)."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Creates or updates a external credentials.", returnValue = "A success message or map of project validation errors (Java type Map<String,String[]>).") })
@ASolmeRioServiceParameterDoc(name = ExternalCredentialsService.SKIP_CONNECTOR_VALIDATION, methods = {
		EHttpMethod.PUT,
		EHttpMethod.DELETE }, description = "If set to true the connector validation for connectors using the account is skipped.")
public class ExternalCredentialsService extends
		ElementListServiceBase<ExternalCredentialsService.ExternalCredentialsData> {

	/** Special password which is used to mask passwords sent to clients. */
	public static final String MASKED_PASSWORD = "_#_mskd_#_";

	/**
	 * Parameter to indicate that all connector validations should be skipped,
	 * when modifying credentials. This should only be done if there are issues
	 * during the expensive validation, since it can still lead to broken
	 * connectors.
	 */
	protected static final String SKIP_CONNECTOR_VALIDATION = "skipConnectorValidation";

	/** Constructor. */
	public ExternalCredentialsService() {
		super(ExternalCredentialsData.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() {
		// access is controlled on element level
	}

	/** Check if the user has a certain permission for external credentials. */
	private void checkExternalCredentialsPermission(
			String externalCredentialsName, EBasicPermission permission)
			throws UnauthorizedException {
		getPermissions().checkBasicPermission(
				EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				externalCredentialsName, permission);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(ExternalCredentialsData element)
			throws ServiceException {
		checkExternalCredentialsPermission(element.credentialsName,
				EBasicPermission.VIEW);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(ExternalCredentialsData element)
			throws ServiceException {
		checkExternalCredentialsPermission(element.credentialsName,
				EBasicPermission.DELETE);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(ExternalCredentialsData oldElement)
			throws ServiceException {
		// The old name is checked. Renames are rejected in elementUpdateQuery, so it always equals
		// the new name once an update is applied.
		checkExternalCredentialsPermission(oldElement.credentialsName,
				EBasicPermission.EDIT);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws ServiceException {
		// Creation needs a global permission because no per-account permission exists until
		// createPermissions runs for the new name.
		getPermissions().checkGlobalPermission(
				EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(ExternalCredentialsData newElement)
			throws StorageException, UnauthorizedException {
		// The creator becomes owner under the account name, so later view, edit and delete checks
		// for this name resolve against this entry.
		getPermissions()
				.createPermissionModifier()
				.makeCurrentUserOwner(
						EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
						newElement.credentialsName);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalCredentialsData getElement(String elementName,
			HttpQuery query) throws StorageException {
		ExternalCredentials externalCredentials = openGlobalIndex(
				ExternalCredentialsIndex.class, null).getExternalCredentials(
				elementName);
		// Returns null when no stored credentials carry this name; no data object is built in that
		// case.
		if (externalCredentials == null) {
			return null;
		}
		return new ExternalCredentialsData(externalCredentials);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		return CollectionUtils
				.toArray(CollectionUtils
						.map(getPermissions()
								.getVisibleExternalCredentials(
										openGlobalIndex(
												ExternalCredentialsIndex.class,
												null)), account -> account.credentialsName),
						String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalCredentialsData[] listElements() throws StorageException {
		return CollectionUtils
				.toArray(CollectionUtils
						.map(getPermissions()
								.getVisibleExternalCredentials(
										openGlobalIndex(
												ExternalCredentialsIndex.class,
												null)), ExternalCredentialsData::new),
						ExternalCredentialsData.class);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementDeleteQuery(ExternalCredentialsData element,
			HttpQuery query) throws ServiceException, StorageException {
		// Any project with a connector that references this account name blocks the delete. The
		// credentials built here only serve as the replacement when those connectors are loaded.
		ExternalCredentials externalCredentials = createExternalCredentialsFromData(element);
		ListMap<String, ConnectorDescriptorBase> allAffectedConnectorsByProject = getAffectedConnectorsByProject(
				element.credentialsName, externalCredentials, query);

		ListMap<String, String> errorsByProject = new ListMap<>();
		for (String projectId : allAffectedConnectorsByProject.getKeys()) {
			// Keys of the map are unique, so each blocking project gets exactly one message.
			errorsByProject.add(projectId,
					"Credentials are used by this project.");
		}

		if (!errorsByProject.getKeys().isEmpty()) {
			// The response body maps project id to an array of messages and is sent with HTTP 400,
			// for example {"p1": ["Credentials are used by this project."]}. If the skip parameter
			// is set, the map is always empty and the delete goes ahead.
			return serializeObjectToHttp(
					errorsByProject.collectionsToArrays(String.class), query)
					.createWithStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
		}
		return super.elementDeleteQuery(element, query);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(ExternalCredentialsData element,
			HttpQuery query) throws StorageException, BadRequestException {
		ExternalCredentials externalCredentials = createExternalCredentialsFromData(element);
		openGlobalIndex(ExternalCredentialsIndex.class, null)
				.deleteExternalCredentials(externalCredentials);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementUpdateQuery(ExternalCredentialsData oldElement,
			ExternalCredentialsData newElement, HttpQuery query)
			throws ServiceException, StorageException {
		// Check for valid external credentials.
		ExternalCredentials externalCredentials = createExternalCredentialsFromData(newElement);
		// Runs before the rename check, so an empty name or uri is reported before a rename.
		validateExternalCredentials(externalCredentials);

		// Check for changed account name.
		if (!oldElement.credentialsName.equals(newElement.credentialsName)) {
			// Rejecting renames here comes before the per-project connector scan, so a rename is
			// refused without loading every project configuration. Permissions and connector
			// references are keyed by this name.
			throw new BadRequestException(
					"Accounts can't be renamed. Delete old account and create a new one instead.");
		}

		// Check which connectors are affected by the modified account.
		ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject = getAffectedConnectorsByProject(
				newElement.credentialsName, externalCredentials, query);

		// Check if connectors are still valid. If not reject the update.
		Optional<HttpResult> validationError = validateConnectors(
				affectedConnectorsByProject, query);
		// Any connector that fails validation aborts the update before anything is written.
		if (validationError.isPresent()) {
			return validationError.get();
		}

		// If every check was successful, continue with default update.
		return super
				.elementUpdateQuery(oldElement, newElement, query);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(ExternalCredentialsData oldElement,
			ExternalCredentialsData newElement, HttpQuery query)
			throws StorageException, BadRequestException {
		ExternalCredentialsIndex credentialsIndex = openGlobalIndex(
				ExternalCredentialsIndex.class, null);

		// Check if an existing password should be used.
		ExternalCredentials existingCredentials = credentialsIndex
				.getExternalCredentials(newElement.credentialsName);
		// Stays empty unless the masked placeholder comes back for an existing account, in which
		// case the submitted password is stored as given.
		Optional<String> replacementPassword = Optional.empty();
		if (existingCredentials != null
				&& MASKED_PASSWORD.equals(newElement.password)) {
			// If there is an existing external credential that shares the name of
			// the updated external credentials, and the new password is equal to
			// the masked password, we know that the existing password should be
			// kept for the update. In any other case replacementPassword stays empty
			// and the new password is simply overwritten.
			replacementPassword = Optional.of(existingCredentials.password);
		}

		// Stores a fresh object under the same name. Because renames are rejected, this replaces
		// the entry read above.
		credentialsIndex
				.setExternalCredentials(createExternalCredentialsFromData(
						newElement, replacementPassword));
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(ExternalCredentialsData element,
			HttpQuery query) throws StorageException, BadRequestException {
		ExternalCredentials externalCredentials = createExternalCredentialsFromData(element);
		// Creation only checks name and uri. No connector scan runs, since no project can yet
		// resolve a connector against this name.
		validateExternalCredentials(externalCredentials);
		openGlobalIndex(ExternalCredentialsIndex.class, null)
				.setExternalCredentials(externalCredentials);
	}

	/** Check if the external credentials are valid. */
	private static void validateExternalCredentials(
			ExternalCredentials newExternalCredentials)
			throws BadRequestException {
		if (StringUtils.isEmpty(newExternalCredentials.credentialsName)) {
			throw new BadRequestException("Account name can't be null or empty.");
		}
		if (StringUtils.isEmpty(newExternalCredentials.uri)) {
			throw new BadRequestException("Account uri can't be null or empty.");
		}
	}

	/**
	 * Returns a map of which projects have affected connectors. This is
	 * determined by replacing the credentials that belong to the given account
	 * name with the updated credentials.
	 */
	private ListMap<String, ConnectorDescriptorBase> getAffectedConnectorsByProject(
			String credentialsName,
			ExternalCredentials updatedExternalCredentials, HttpQuery query)
			throws StorageException, InternalServiceException {

		// With the skip parameter set, no project is inspected. Deletes are then never blocked and
		// updates skip connector validation.
		if (query.getBooleanParameter(SKIP_CONNECTOR_VALIDATION)) {
			return new ListMap<>();
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		IStorageSystemProvider storageSystemProvider = getServiceInfo()
				.getRootStorageSystemProvider();

		ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject = new ListMap<>();
		// Wraps the stored credentials so that only this account name resolves to the updated
		// credentials, while every other name is read from the index. Connectors load as they
		// would after the change.
		ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider = new ReplacingExternalCredentialsProvider(
				(IExternalCredentialsProvider) openGlobalIndex(ExternalCredentialsIndex.class, null),
				credentialsName,
				updatedExternalCredentials);

		for (ProjectInfo projectInfo : projectIndex.getAllEntries()
				.extractSecondList()) {
			// Projects in the middle of deletion are not inspected, so their connectors never
			// block a change.
			if (projectInfo.isDeleting()) {
				continue;
			}

			// Get the project configuration.
			MetaIndex projectMetaIndex = IndexUtils
					.openProjectStorageSystem(storageSystemProvider,
							projectInfo.getId()).openProjectIndex(
							MetaIndex.class, null);
			ProjectConfiguration configuration = projectMetaIndex
					.getValue(ProjectConfiguration.class);

			List<ConnectorDescriptorBase> connectorDescriptors = getConnectorsUsingAccount(
					configuration, credentialsName,
					replacingExternalCredentialsProvider);
			// Projects without an affected connector get no key, so an empty map means nothing
			// references the account.
			if (!connectorDescriptors.isEmpty()) {
				affectedConnectorsByProject
						.addAll(projectInfo.getId(), connectorDescriptors);
			}
		}

		return affectedConnectorsByProject;
	}

	/**
	 * Validates if connectors can be still initialized if credentials are
	 * updated. If this is the case an empty optional is returned. Otherwise a
	 * {@link HttpResult} is returned that should be sent to the client.
	 */
	private Optional<HttpResult> validateConnectors(
			ListMap<String, ConnectorDescriptorBase> affectedConnectorsByProject,
			HttpQuery query) {
		// Check if connectors are still valid. If not reject the update.
		ListMap<String, String> errorsByProject = new ListMap<>();

		for (String projectId : affectedConnectorsByProject.getKeys()) {
			for (ConnectorDescriptorBase connectorDescriptor : affectedConnectorsByProject
					.getCollection(projectId)) {
				// Every connector of every affected project is validated, even after a failure, so
				// the client receives all errors at once. Any exception counts as a validation
				// error, and its message is recorded under the project id.
				try {
					ConnectorUtils.validateConnector(connectorDescriptor);
				} catch (Exception e) {
					getLogger()
							.warn("Rejected updated of external credentials due to project validation error.",
									e);
					errorsByProject.add(projectId, e.getMessage());
				}
			}
		}

		// No errors means the update may proceed; otherwise the same project-to-messages shape as
		// for deletes is returned with HTTP 400.
		if (errorsByProject.getKeys().isEmpty()) {
			return Optional.empty();
		} else {
			HttpResult wrappedResult = serializeObjectToHttp(
					errorsByProject.collectionsToArrays(String.class), query);
			return Optional.of(wrappedResult
					.createWithStatusCode(HttpURLConnection.HTTP_BAD_REQUEST));
		}
	}

	/**
	 * Returns all connectors which are loaded from the given project
	 * configuration and are affected by given external credentials (which
	 * replaces the loaded credentials with this name).
	 */
	private List<ConnectorDescriptorBase> getConnectorsUsingAccount(
			ProjectConfiguration configuration,
			String credentialsName,
			ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider)
			throws InternalServiceException {
		List<ConnectorDescriptorBase> affectedConnectors = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : configuration
				.getConnectors()) {
			// A single connector that fails to load ends the whole scan with an internal error
			// instead of being collected per project.
			try {
				// Create a temporary configuration initialization context, which uses the updated external credentials.
				ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(
						getGlobalStorageSystem(),
						replacingExternalCredentialsProvider);

				// The connector is loaded through the replacing provider, so its descriptor
				// reflects the updated credentials for this account name.
				ConnectorDescriptorBase connectorDescriptor = ConnectorUtils
						.loadConnector(connectorConfiguration,
								initializationContext,
								configuration.getId());
				getConnectorIfAffected(connectorDescriptor,
						credentialsName).ifPresent(affectedConnectors::add);
			} catch (ProjectConfigurationException e) {
				throw new InternalServiceException(
					"Error when loading connector "
							+ connectorConfiguration
									.getIdentifier()
							+ " for project "
							+ configuration.getId()
							+ ".", e);
			}
		}

		return affectedConnectors;
	}

	/**
	 * If the given connector descriptor is using the external credentials with
	 * the given account name, it is returned.
	 */
	private static Optional<ConnectorDescriptorBase> getConnectorIfAffected(
			ConnectorDescriptorBase connectorDescriptor,
			String credentialsName) {
		// Only descriptors that implement ICredentialsBasedConnectorDescriptor can reference an
		// account. All others are never reported as affected.
		if (connectorDescriptor instanceof ICredentialsBasedConnectorDescriptor
				&& ((ICredentialsBasedConnectorDescriptor) connectorDescriptor)
						.getAccountIdentifier().equals(credentialsName)) {
			return Optional.of(connectorDescriptor);
		} else {
			return Optional.empty();
		}
	}

	/** Creates an {@link ExternalCredentials} object based on the given {@link ExternalCredentialsData}. */
	private static ExternalCredentials createExternalCredentialsFromData(
			ExternalCredentialsData externalCredentialsData)
			throws BadRequestException {
		return createExternalCredentialsFromData(externalCredentialsData,
				Optional.empty());
	}

	/**
	 * Creates an {@link ExternalCredentials} object based on the given {@link ExternalCredentialsData},
	 * but the password is replaced with the given replacement, if present.
	 */
	private static ExternalCredentials createExternalCredentialsFromData(
			ExternalCredentialsData externalCredentialsData,
			Optional<String> replacementPassword) throws BadRequestException {
		// A null connectorTypeInfo leaves connectorTypeInfo null, which places no restriction on
		// which connectors may use the credentials.
		ConnectorTypeInfoData connectorTypeInfoData = externalCredentialsData.connectorTypeInfo;
		ConnectorTypeInfo connectorTypeInfo = null;
		if (connectorTypeInfoData != null) {
			IConnectorEnum<?> connectorEnum = null;
			String connectorEnumName = connectorTypeInfoData.connectorEnum;
			switch (connectorTypeInfoData.connectorType) {
			case ISSUE_TRACKER:
				// Matching ignores case, so "JIRA" and "jira" select the same constant. The name
				// produced by ConnectorTypeInfoData from stored credentials always maps back here.
				connectorEnum = EnumUtils.valueOfIgnoreCase(EIssueTracker.class,
						connectorEnumName);
				break;
			case SOURCE_CODE_REPOSITORY:
				connectorEnum = EnumUtils.valueOfIgnoreCase(ERepositoryConnector.class,
						connectorEnumName);
				break;
			default:
				CCSMAssert.fail(
						"Unknown connector type: " + connectorTypeInfoData.connectorType);
				break;
			}

			// A null lookup result is rejected as a bad request rather than stored as credentials
			// without a connector restriction.
			if (connectorEnum == null) {
				throw new BadRequestException(
						"Invalid connector enum value: " + connectorEnumName);
			}

			connectorTypeInfo = new ConnectorTypeInfo(
					externalCredentialsData.connectorTypeInfo.connectorType, connectorEnum);
		}

		// A present replacement always wins. For example, a submitted "_#_mskd_#_" with stored
		// password "s3" yields "s3" when updateElement supplies it.
		String password = replacementPassword
				.orElse(externalCredentialsData.password);

		return new ExternalCredentials(externalCredentialsData.credentialsName,
				externalCredentialsData.uri,
				externalCredentialsData.username,
				password, connectorTypeInfo);
	}

	/** Default representation of external credentials for client communication. */
	@ExportToJavaScript
	public static final class ExternalCredentialsData {
		/** Name property. */
		private static final String CREDENTIALS_NAME_PROPERTY = "credentialsName";

		/** URI property. */
		private static final String URI_PROPERTY = "uri";

		/** Username property. */
		private static final String USERNAME_PROPERTY = "username";

		/** Password property. */
		private static final String PASSWORD_PROPERTY = "password";

		/** Connector type info property. */
		private static final String CONNECTOR_TYPE_INFO_PROPERTY = "connectorTypeInfo";

		/**
		 * Alphanumeric name which is used to reference these credentials from
		 * project-configuration files.
		 */
		@JsonProperty(CREDENTIALS_NAME_PROPERTY)
		public final String credentialsName;

		/**
		 * URI or URL to the service for which this credentials should be used.
		 */
		@JsonProperty(URI_PROPERTY)
		public final String uri;

		/**
		 * User name.
		 */
		@JsonProperty(USERNAME_PROPERTY)
		public final String username;

		/**
		 * Password of the service this object represents. When created from
		 * stored credentials, this is {@link #MASKED_PASSWORD}.
		 */
		@JsonProperty(PASSWORD_PROPERTY)
		public final String password;

		/**
		 * Defines which connectors the accounts can be used for. If this is
		 * set, there are further restrictions for the connector initialization
		 * and only these connectors will be able to use these credentials. No
		 * restriction on connector initialization is made if this is set to
		 * {@code null}.
		 */
		@JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY)
		@Nullable
		public final ConnectorTypeInfoData connectorTypeInfo;

		/** Creates external credentials data from external credentials. */
		public ExternalCredentialsData(ExternalCredentials externalCredentials) {
			this.credentialsName = externalCredentials.credentialsName;
			this.uri = externalCredentials.uri;
			this.username = externalCredentials.username;
			// The stored password never reaches the client. The masked constant is sent instead,
			// and an update that returns it unchanged keeps the stored password.
			this.password = MASKED_PASSWORD;
			// Absence of type info is preserved as null, so an unrestricted account stays
			// unrestricted after a round trip.
			if (externalCredentials.connectorTypeInfo == null) {
				this.connectorTypeInfo = null;
			} else {
				this.connectorTypeInfo = new ConnectorTypeInfoData(
						externalCredentials.connectorTypeInfo);
			}
		}

		/** Constructor used by Jackson for deserialization. */
		@JsonCreator
		public ExternalCredentialsData(
				@JsonProperty(CREDENTIALS_NAME_PROPERTY) String credentialsName,
				@JsonProperty(URI_PROPERTY) String uri,
				@JsonProperty(USERNAME_PROPERTY) String username,
				@JsonProperty(PASSWORD_PROPERTY) String password,
				@JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY) ConnectorTypeInfoData connectorTypeInfo) {
			this.credentialsName = credentialsName;
			this.uri = uri;
			this.username = username;
			this.password = password;
			this.connectorTypeInfo = connectorTypeInfo;
		}
	}

	/** Stores connector-type information. */
	@ExportToJavaScript
	public static final class ConnectorTypeInfoData {
		/** Connector type property. */
		private static final String CONNECTOR_TYPE_PROPERTY = "connectorType";

		/** Connector enum property. */
		private static final String CONNECTOR_ENUM_PROPERTY = "connectorEnum";

		/**
		 * The type of the connector. Currently this can either be
		 * {@link EConnectorType#ISSUE_TRACKER} or
		 * {@link EConnectorType#SOURCE_CODE_REPOSITORY}.
		 */
		@JsonProperty(CONNECTOR_TYPE_PROPERTY)
		public final EConnectorType connectorType;

		/** Particular connector type. */
		@JsonProperty(CONNECTOR_ENUM_PROPERTY)
		public final String connectorEnum;

		/** Constructor used by Jackson to deserialize from JSON Object. */
		@JsonCreator
		public ConnectorTypeInfoData(
				@JsonProperty(CONNECTOR_TYPE_PROPERTY) EConnectorType connectorType,
				@JsonProperty(CONNECTOR_ENUM_PROPERTY) String connectorEnum) {
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		/** Copy constructor, i.e. creates a {@link ConnectorTypeInfoData} object that is equivalent to the given {@link ConnectorTypeInfo}. */
		public ConnectorTypeInfoData(ConnectorTypeInfo connectorTypeInfo) {
			this.connectorType = connectorTypeInfo.connectorType;
			// The cast relies on every connector enum being a Java enum. The constant's name() is
			// what createExternalCredentialsFromData parses back.
			this.connectorEnum = ((Enum<?>) connectorTypeInfo.connectorEnum).name();
		}
	}
}
