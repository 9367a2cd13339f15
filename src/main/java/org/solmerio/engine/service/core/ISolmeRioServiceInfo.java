package org.solmerio.engine.service.core;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Interface that provides information to the services, e.g. which user is
 * currently logged in.
 */
public interface ISolmeRioServiceInfo extends IStorageInfo {

	/** Returns the global storage system. */
	public SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns all known permissions for this user. */
	public ServicePermissions getPermissions();

	/** Returns the logger for the HTTP service. */
	public ILogger getLogger();

	/**
	 * Returns the name of the current project or <code>null</code> if there is
	 * no current project, i.e. if we are in global scope.
	 */
	public String getProjectName();

	/** Returns the user for the call. */
	public User getUser();

	/** Returns the project-specific raw storage system. */
	public SchemaAwareStorageSystem getProjectStorageSystem();

	/** Returns the {@link SpecificationLoader}. */
	public SpecificationLoader getSpecificationLoader();

	/** Returns the server root. */
	public IStorageSystemProvider getRootStorageSystemProvider();

	/** Returns the server configuration. */
	public ServerConfiguration getServerConfiguration();

	/** Returns the message broker. */
	public IMessageBroker getMessageBroker();

	/**
	 * Returns a lock provider, see {@link ILockProvider} for details.
	 */
	public ILockProvider getLockProvider();
	
	/** Returns whether the user name is included in the service log. */
	public boolean isServiceLogIncludeUsers();

	/** Returns the authentication request handler instance. */
	public AuthenticationRequestHandler getAuthenticationRequestHandler();
}
