package org.solmerio.engine.service.core;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Objects implementing this interface contain information about the state and
 * kind of SolmeRio service sub-systems.
 */
public interface ISolmeRioServiceInfo extends IStorageInfo {
	/** Returns the storage system key/value store. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns the SolmeRio service permissions object. */
	ServicePermissions getPermissions();

	/**
	 * Returns the {@link ILogger} interface for the currently executed service
	 * instance or null.
	 */
	ILogger getLogger();

	/** Returns the project name. */
	String getProjectName();

	/** Returns the user requesting the current service or null. */
	User getUser();

	/**
	 * Returns the index for the currently selected project, or null.
	 */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/**
	 * Returns a {@link SpecificationLoader} wrapper of the currently selected
	 * project.
	 */
	SpecificationLoader getSpecificationLoader();

	/**
	 * Returns the root {@link IStorageSystemProvider}.
	 */
	IStorageSystemProvider getRootStorageSystemProvider();

	/**
	 * Returns the {@link ServerConfiguration}.
	 */
	ServerConfiguration getServerConfiguration();

	/** Returns the {@link IMessageBroker}. */
	IMessageBroker getMessageBroker();

	/** Returns the {@link ILockProvider}. */
	ILockProvider getLockProvider();
	
	/**
	 * This is used to configure whether user names are included in all service logs.
	 * If this is set, all log files also contain the user's name.
	 */
	boolean isServiceLogIncludeUsers();

}
