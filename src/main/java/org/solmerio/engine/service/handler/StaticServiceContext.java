package org.solmerio.engine.service.handler;

import com.google.common.annotations.VisibleForTesting;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Static service context. Static means, that the context does not depend on the
 * request context in any way.
 * 
 * <p>
 * For easier testing and to avoid repetition all dependencies of the services
 * are encapsulated in this class.
 */
public class StaticServiceContext implements IStaticServiceContext {

	/** The prefix under which the services are registered (Host specific) */
	private final String urlPrefix;

	/** The provider for the main storage system. */
	private final IStorageSystemProvider mainStorageSystemProvider;

	/** The global storage system used to access global indexes. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The specification loader. */
	private final SpecificationLoader specificationLoader;

	/** The user group index. */
	private final UserGroupIndex userGroupIndex;

	/** The object permission index */
	private final PermissionIndex permissionIndex;

	/** The project index. */
	private final ProjectIndex projectIndex;

	/** The meta index. */
	private final MetaIndex metaIndex;

	/** The current server configuration. */
	private final ServerConfiguration serverConfiguration;

	/**
	 * This AuthenticationRequestHandler is used to verify authentication
	 * requests.
	 */
	private final AuthenticationRequestHandler authenticationRequestHandler;

	/** Records initiated service calls. */
	private final ServiceLoadRecorder loadRecorder;

	/** The cross-host message broker to be used. */
	private final IMessageBroker messageBroker;

	/** The lock provider to be used. */
	private final ILockProvider lockProvider;

	/**
	 * Constructor.
	 * 
	 * @param prefix
	 *            The prefix under which the services are registered (Host
	 *            specific)
	 */
	public StaticServiceContext(IStorageSystemProvider storageSystemProvider,
			SpecificationLoader specificationLoader, String prefix,
			ServerConfiguration serverConfiguration, ILockProvider lockProvider,
			IMessageBroker messageBroker) throws StorageException {
		this(storageSystemProvider,
				IndexUtils.getGlobalPartition(storageSystemProvider),
				specificationLoader, prefix, serverConfiguration, lockProvider,
				messageBroker);
	}

	/** Constructor without index util logic. */
	@VisibleForTesting
	public StaticServiceContext(IStorageSystemProvider storageSystemProvider,
			SchemaAwareStorageSystem globalStorageSystem,
			SpecificationLoader specificationLoader, String prefix,
			ServerConfiguration serverConfiguration, ILockProvider lockProvider,
			IMessageBroker messageBroker) throws StorageException {

		mainStorageSystemProvider = storageSystemProvider;
		this.specificationLoader = specificationLoader;
		this.globalStorageSystem = globalStorageSystem;

		// Global indexes are opened once here and shared across all requests served by this
		// context.
		metaIndex = globalStorageSystem.openGlobalIndex(MetaIndex.class, null);
		userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class,
				null);
		permissionIndex = globalStorageSystem
				.openGlobalIndex(PermissionIndex.class, null);

		// Leading and trailing slashes are removed so the prefix is stored without them. Example:
		// "/api/" becomes "api".
		prefix = StringUtils.stripPrefix(prefix, "/");
		prefix = StringUtils.stripSuffix(prefix, "/");
		urlPrefix = prefix;

		ProjectUserActivityIndex projectActivityIndex = globalStorageSystem
				.openGlobalIndex(ProjectUserActivityIndex.class, null);

		projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class,
				null);

		this.serverConfiguration = serverConfiguration;

		// Depends on urlPrefix, so the prefix must be normalized before this handler is
		// constructed.
		authenticationRequestHandler = new AuthenticationRequestHandler(
				globalStorageSystem, urlPrefix,
				determinePort(serverConfiguration),
				serverConfiguration.getInstanceName(), messageBroker);

		ServiceLoadIndex loadIndex = globalStorageSystem
				.openGlobalIndex(ServiceLoadIndex.class, null);

		UserLastActivityIndex lastActivityIndex = globalStorageSystem
				.openGlobalIndex(UserLastActivityIndex.class, null);

		loadRecorder = new ServiceLoadRecorder(loadIndex, lastActivityIndex,
				projectActivityIndex, projectIndex);

		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
	}

	/** Determine the port to report in our authentication. */
	private static int determinePort(
			ServerConfiguration serverConfiguration) {
		int httpPort = serverConfiguration.getHttpPort();
		// A port of zero means HTTP is not configured, so the HTTPS port is reported instead.
		if (httpPort == 0) {
			return serverConfiguration.getHttpsPort();
		}
		return httpPort;
	}

	/** {@inheritDoc} */
	@Override
	public ISolmeRioServiceInfo constructServiceInfo(String projectOrAlias,
			User user, IServiceProfiler profilingSupport,
			ISolmeRioLogger logger, boolean readCaching) throws StorageException {
		// Built per request because permissions depend on both the user, which may be null, and
		// the project.
		ServicePermissions permissions = new ServicePermissions(user,
				projectOrAlias, userGroupIndex, projectIndex, permissionIndex);
		// The project alias is resolved to the internal project name; the permissions above
		// receive the unresolved value.
		String internalProject = projectIndex.resolveAlias(projectOrAlias);
		return new SolmeRioServiceInfo(permissions,
				profilingSupport.decorate(mainStorageSystemProvider),
				internalProject, user, specificationLoader,
				serverConfiguration, logger, lockProvider, messageBroker,
				readCaching, serverConfiguration.isServiceLogIncludeUsers(),
				authenticationRequestHandler);
	}

	/** {@inheritDoc} */
	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}

	/** {@inheritDoc} */
	@Override
	public ServiceLoadRecorder getLoadRecorder() {
		return loadRecorder;
	}

	/** {@inheritDoc} */
	@Override
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** {@inheritDoc} */
	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystemProvider getMainStorageSystemProvider() {
		return mainStorageSystemProvider;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public MetaIndex getMetaIndex() {
		return metaIndex;
	}

	/** {@inheritDoc} */
	@Override
	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	/** {@inheritDoc} */
	@Override
	public PermissionIndex getPermissionIndex() {
		return permissionIndex;
	}

	/** {@inheritDoc} */
	@Override
	public ProjectIndex getProjectIndex() {
		return projectIndex;
	}

	/** {@inheritDoc} */
	@Override
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}
}
