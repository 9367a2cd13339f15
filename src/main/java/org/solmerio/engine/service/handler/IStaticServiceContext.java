package org.solmerio.engine.service.handler;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * Interface which gives a service a static context in which it resides during
 * execution. It contains references to various utility classes, interfaces etc.
 */
public interface IStaticServiceContext {

	/**
	 * Construct a service info which can be passed to service handlers to
	 * supply them with references to needed classes.
	 * 
	 * @param projectName
	 *            the project parameter with which the service was called
	 * @param user
	 *            the authenticated user
	 * @param profiler
	 *            the started profiler
	 * @param logger
	 *            the logger for service execution
	 */
	ISolmeRioServiceInfo constructServiceInfo(String projectName, User user, IServiceProfiler profiler,
			ISolmeRioLogger logger, boolean readCaching) throws StorageException;

	/**
	 * Returns the handler for authentication requests.
	 */
	AuthenticationRequestHandler getAuthenticationRequestHandler();

	/**
	 * Return the configured prefix of the service URL.
	 */
	String getUrlPrefix();

	/** Return the server configuration. */
	ServerConfiguration getServerConfiguration();

	/**
	 * Retrieve the top-level {@link IStorageSystemProvider}, which encapsulates
	 * all other stores stored by the service.
	 */
	IStorageSystemProvider getMainStorageSystemProvider();

	/** Return partition encoding for global data. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Return the {@link MetaIndex} for this service. */
	MetaIndex getMetaIndex();

	/** Returns the specifications loader used by the server. */
	SpecificationLoader getSpecificationLoader();

	/** Return the {@link PermissionIndex} */
	PermissionIndex getPermissionIndex();

	/** Return the {@link ProjectIndex} */
	ProjectIndex getProjectIndex();

	/** Return the {@link IMessageBroker} */
	IMessageBroker getMessageBroker();

	/**
	 * Return the {@link ServiceLoadRecorder} used to profile service execution
	 */
	ServiceLoadRecorder getLoadRecorder();

}
