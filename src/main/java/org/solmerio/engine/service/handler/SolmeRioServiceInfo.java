package org.solmerio.engine.service.handler;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/**
 * Implementation of {@link ISolmeRioServiceInfo}, which collects all references
 * and interfaces a service handler might need.
 */
public class SolmeRioServiceInfo implements ISolmeRioServiceInfo {

	/** See {@link #getPermissions()}. */
	private final ServicePermissions permissions;

	/** See {@link #getGlobalStorageSystem()}. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** See {@link #getProjectName()}. */
	private final String projectName;

	/** See {@link #getUser()}. */
	private final User user;

	/** See {@link #getProjectStorageSystem()}. */
	private final CommitResolvingStorageSystem projectStorageSystem;

	/** See {@link #getLogger}. */
	private final ISolmeRioLogger logger;

	/** See {@link #getSpecificationLoader()}. */
	private final SpecificationLoader specificationLoader;

	/** See {@link #getRootStorageSystemProvider()}. */
	private final IStorageSystemProvider rootStorageSystemProvider;

	/** See {@link #getServerConfiguration()}. */
	private final ServerConfiguration serverConfiguration;

	/** See {@link #getLockProvider}. */
	private final ILockProvider lockProvider;

	/** See {@link ISolmeRioServiceInfo#getMessageBroker()}. */
	private final IMessageBroker messageBroker;

	/**
	 * See {@link SolmeRioServiceInfo#isServiceLogIncludeUsers}.
	 */
	private final boolean isServiceLogIncludeUsers;

	/**
	 * See {@link #getAuthenticationRequestHandler}.
	 */
	private final AuthenticationRequestHandler authenticationRequestHandler;

	/** Constructor. */
	public SolmeRioServiceInfo(ServicePermissions permissions, IStorageSystemProvider rootStorageSystemProvider,
			String projectName, User user, SpecificationLoader specificationLoader, ServerConfiguration serverConfiguration, ISolmeRioLogger logger, ILockProvider lockProvider,
			IMessageBroker messageBroker, boolean readCaching, boolean isServiceLogIncludeUsers, AuthenticationRequestHandler authenticationRequestHandler) throws StorageException {
		this.permissions = permissions;
		this.rootStorageSystemProvider = rootStorageSystemProvider;
		// The global partition is opened even when there is no project, so the global storage
		// getter is never left unset by this constructor.
		this.globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		this.projectName = projectName;
		this.user = user;
		this.authenticationRequestHandler = authenticationRequestHandler;

		// Without a project name, or for the maintenance name, no project storage is opened, and
		// getProjectStorageSystem returns null.
		if (projectName == null || Worker.isMaintenance(projectName)) {
			this.projectStorageSystem = null;
		} else {
			// Opening can throw StorageException, which aborts construction.
			this.projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageSystemProvider, projectName,
					new CommitResolver(), readCaching);
		}
		this.specificationLoader = specificationLoader;
		this.serverConfiguration = serverConfiguration;
		this.logger = logger;
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
		this.isServiceLogIncludeUsers = isServiceLogIncludeUsers;
	}

	/** Return partition encoding for global data. */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	/**
	 * Return logger that can be used to store log messages. This method is
	 * synchronized.
	 */
	@Override
	public synchronized ISolmeRioLogger getLogger() {
		// Synchronized although the field is final; the lock only guards this read, not the
		// logger's own calls.
		return logger;
	}

	/** Return name of the SolmeRio project or null if none exists. */
	@Override
	public String getProjectName() {
		return this.projectName;
	}

	/** Return user running the task. */
	@Override
	public User getUser() {
		return this.user;
	}

	/** Return partition encoding project data or null if none exists. */
	@Override
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return this.projectStorageSystem;
	}

	/** Return the collaborators used to load specifications. */
	@Override
	public SpecificationLoader getSpecificationLoader() {
		return this.specificationLoader;
	}

	/**
	 * Return the {@link IStorageSystemProvider} this service is running in.
	 */
	@Override
	public IStorageSystemProvider getRootStorageSystemProvider() {
		return this.rootStorageSystemProvider;
	}

	/**
	 * Gets the basic server configuration
	 */
	@Override
	public ServerConfiguration getServerConfiguration() {
		return this.serverConfiguration;
	}

	/** See {@link ISolmeRioServiceInfo#getLockProvider()} */
	@Override
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** Returns whether service log entries should contain the acting users */
	@Override
	public boolean isServiceLogIncludeUsers() {
		return isServiceLogIncludeUsers;
	}

	/** Returns the handler for authentication requests. */
	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}

}
