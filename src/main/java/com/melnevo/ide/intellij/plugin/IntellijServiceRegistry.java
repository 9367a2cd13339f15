/*
 * Assembles the plugin's services once, in the constructor, and answers lookups by passing them to
 * a generic registry. Dependencies are created first and then shared: one notification service
 * goes to the connector, persistence, task executor, browser, prefix-mapping and server-manager
 * services. The findings cache goes to both the project-settings service and the pre-commit store,
 * and the broadcast service feeds the connector. Notification display settings are applied last,
 * after every service is registered.
 */
package com.melnevo.ide.intellij.plugin;

import com.melnevo.ide.commons.client.services.impl.MelnevoConnectorService;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.impl.FindingsCacheService;
import com.melnevo.ide.commons.mappings.services.impl.IDEProjectSettingsService;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.ServiceRegistry;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;
import com.melnevo.ide.commons.plugin.services.impl.GenericWebBrowserService;
import com.melnevo.ide.commons.precommit.services.impl.PreCommitResultsStore;
import com.melnevo.ide.commons.servers.services.CachingMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.servers.services.impl.ServerStateBroadcastService;
import com.melnevo.ide.intellij.mappings.services.IntellijPrefixMappingService;
import com.melnevo.ide.intellij.notification.services.IntellijNotificationService;
import com.melnevo.ide.intellij.notification.util.NotificationUtils;
import com.melnevo.ide.intellij.plugin.services.IntellijPersistenceService;
import com.melnevo.ide.intellij.plugin.services.IntellijResourceResolutionService;
import com.melnevo.ide.intellij.plugin.services.IntellijTaskExecutor;
import com.melnevo.ide.intellij.servers.services.IntellijMelnevoServerManager;
import com.melnevo.ide.intellij.vcs.services.IntelliJCheckoutFactory;

/**
 * Bootstraps all common commons services through a delegate service registry.
 * <p>
 * This class is responsible for registering all plugin (commons-) services.
 */
public class IntellijServiceRegistry implements IServiceRegistry {

	/**
	 * Holds every registered service; this class keeps no storage of its own.
	 */
	private final ServiceRegistry delegate = new ServiceRegistry();

	/**
	 * @see IServiceRegistry
	 */
	public IntellijServiceRegistry() {
		// Created before the connector because the connector takes it as a constructor argument.
		IServerStateBroadcastService serverStateBroadcastService = new ServerStateBroadcastService();

		IFindingsCacheService findingsCacheService = new FindingsCacheService();

		// This single instance is shared by all dependent services, so all user messages go
		// through the same object.
		INotificationService notificationService = new IntellijNotificationService();
		MelnevoConnectorService connectorService = new MelnevoConnectorService(serverStateBroadcastService, notificationService);

		IPersistenceService persistenceService = new IntellijPersistenceService(notificationService);
		// The settings service loads and saves through the persistence service, so that one must
		// exist first.
		IDEProjectSettingsService IDEProjectSettingsService = new IDEProjectSettingsService(persistenceService, findingsCacheService);

		// The cast lets an interface-typed local be passed where a plugin service is expected; it
		// throws ClassCastException during construction if the instance is not one.
		delegate.registerService((IPluginService) serverStateBroadcastService);
		delegate.registerService((IPluginService) findingsCacheService);
		delegate.registerService((IPluginService) notificationService);
		delegate.registerService(connectorService);
		delegate.registerService(persistenceService);
		delegate.registerService(IDEProjectSettingsService);
		delegate.registerService(new IntelliJCheckoutFactory());
		delegate.registerService(new PreCommitResultsStore(findingsCacheService));
		delegate.registerService(new IntellijTaskExecutor(notificationService));
		delegate.registerService(new GenericWebBrowserService(notificationService));
		delegate.registerService(new IntellijPrefixMappingService(notificationService));
		// Only the caching wrapper is registered, so lookups of the server manager reach the
		// IntelliJ manager through it.
		delegate.registerService(new CachingMelnevoServerManager(new IntellijMelnevoServerManager(notificationService)));
		delegate.registerService(new IntellijResourceResolutionService());
		// Registers the notification-options for Melnevo, and configures whether it should be displayed or not within IntelliJ
		NotificationUtils.registerNotificationSettings();
	}

	/**
	 * @see IServiceRegistry
	 * @see ServiceRegistry
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IPluginService> T getService(Class<T> clazz) {
		// Returns whatever the delegate holds for the class; the suppression covers the unchecked
		// generic return.
		return delegate.getService(clazz);
	}

}
