package org.solmerio.engine.service.handler;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;

/**
 * Holds the information needed by a service about permissions, storage,
 * logging and configuration.
 */
class SolmeRioServiceInfo implements ISolmeRioServiceInfo {
	/** Permission object */
	private final ServicePermissions permissions;

	/** System that contains global service data. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** System that contains project specific data. */
	private final CommitResolvingStorageSystem projectStorageSystem;

	/** The project name, or null if no project is selected. */
	private final String projectName;

	/** Loader for specifications. */
	private final SpecificationLoader specificationLoader;

	/** The current service logger used for service-logs. */
	private final ISolmeRioLogger logger;

	/** The user. */
	private final User user;

	/** The root {@link IStorageSystemProvider}. */
	private final IStorageSystemProvider rootStorageSystemProvider;

	/** The current {@link ServerConfiguration}. */
	private final ServerConfiguration serverConfiguration;

	/** See {@link #getMessageBroker()}. */
	private final IMessageBroker messageBroker;

	/** See {@link #getLockProvider()}. */
	private final ILockProvider lockProvider;

	/** Whether the detailed logs contain the current user name */
	private final boolean isServiceLogIncludeUsers;

	/**
	 * All logs written by the instance that holds this object will be stored in
	 * the logger passed to this method.
	 * 
	 * @param lockProvider
	 *            the {@link ILockProvider}
	 * @param messageBroker
	 *            the {@link IMessageBroker}
	 * @param isServiceLogIncludeUsers
	 *            whether service logs include the user name
	 */
	public SolmeRioServiceInfo(ServicePermissions permissions,
			IStorageSystemProvider rootStorageSystemProvider,
			String projectName, User user,
			SpecificationLoader specificationLoader,
			ServerConfiguration serverConfiguration, ISolmeRioLogger logger,
			ILockProvider lockProvider, IMessageBroker messageBroker,
			boolean readCaching, boolean isServiceLogIncludeUsers)
			throws StorageException {
		// Fields are stored as given; only the global and project storage systems are derived
		// here, and either may throw StorageException and abort construction.
		this.permissions = permissions;
		this.rootStorageSystemProvider = rootStorageSystemProvider;
		// The global partition is always opened from the root provider, even when no project is
		// selected.
		this.globalStorageSystem = IndexUtils
				.getGlobalPartition(rootStorageSystemProvider);
		this.projectName = projectName;
		this.user = user;

		// A null project name is the only way to get no project storage, so
		// getProjectStorageSystem returns null exactly when getProjectName does.
		if (projectName == null) {
			projectStorageSystem = null;
		} else {
			// Each instance opens the project storage with its own new CommitResolver. The
			// readCaching flag is used only here and has no effect on the global storage system.
			projectStorageSystem = IndexUtils.openProjectStorageSystem(
					rootStorageSystemProvider, projectName,
					new CommitResolver(), readCaching);
		}

		this.specificationLoader = specificationLoader;
		this.serverConfiguration = serverConfiguration;
		this.logger = logger;
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
		this.isServiceLogIncludeUsers = isServiceLogIncludeUsers;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public ServicePermissions getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized ISolmeRioLogger getLogger() {
		// The return type is narrowed to ISolmeRioLogger, so callers of this class get the richer
		// logger type without casting.
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	public String getProjectName() {
		return projectName;
	}

	/** {@inheritDoc} */
	@Override
	public User getUser() {
		return user;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystemProvider getRootStorageSystemProvider() {
		return rootStorageSystemProvider;
	}

	/** {@inheritDoc} */
	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isServiceLogIncludeUsers() {
		return isServiceLogIncludeUsers;
	}
}
