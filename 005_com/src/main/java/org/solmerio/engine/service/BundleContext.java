package org.solmerio.engine.service;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.cache.IndexCacheRegistry;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.authentication.AcceptAllAuthenticator;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.DenyAllAuthenticator;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.logs.OldLogsCleanupTrigger;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.persistence.PersistenceMaintenanceTrigger;

/**
 * Bundle context for the service bundle that registers authenticators, global
 * indices and maintenance triggers, and crawls for services.
 */
public class BundleContext extends BundleContextBase {

	/** Run the maintenance jobs once per hour. */
	private static final String HOURLY_CRON_EXPRESSION = "0 * * * *";

	/** Singleton instance. */
	private static BundleContext instance;

	/** Constructor (called per bundle) */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// Runs outside the class lock and for every instance; it is guarded by the manager's own
		// lock and initialized flag instead.
		registerAuthenticators();
		// Multiple instances, synchronized setting to instance
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
			// Only the first bundle's classes are searched for services here. A colliding prefix
			// fails an assertion, which would abort the constructor after instance is already set.
			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
			registerGlobalIndices(bundleInfo);
			registerMaintenanceTriggers();
			IndexCacheRegistry.INSTANCE
					.registerCacheInitializer(PermissionIndex::initializePermissionCache);
		}
	}

	/**
	 * Register all offered types of user authenticators with the
	 * {@link AuthenticationManager}, unless it is already initialized.
	 */
	private static void registerAuthenticators() {
		AuthenticationManager authenticationManager = AuthenticationManager.getInstance();
		// Locking on the manager makes the initialized check and the three registrations atomic
		// with respect to other bundle contexts constructed concurrently.
		synchronized (authenticationManager) {
			if (!authenticationManager.isInitialized()) {
				authenticationManager.registerAuthenticator(HashedStoredPasswordAuthenticator.class);
				authenticationManager.registerAuthenticator(AcceptAllAuthenticator.class);
				authenticationManager.registerAuthenticator(DenyAllAuthenticator.class);
			}
		}
	}

	/** Register global indices. */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(
				IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Register hourly triggers for the maintenance jobs. */
	private static void registerMaintenanceTriggers() {
		registerHourlyMaintenanceTrigger(OutdatedSessionCleanupTrigger.class);
		registerHourlyMaintenanceTrigger(OldLogsCleanupTrigger.class);
		registerHourlyMaintenanceTrigger(PersistenceMaintenanceTrigger.class);
	}

	/**
	 * Registers a scheduled maintenance trigger for the given trigger class at
	 * {@link #HOURLY_CRON_EXPRESSION}.
	 */
	private static void registerHourlyMaintenanceTrigger(
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		// The expression fires at minute zero of every hour, so each trigger runs at most once per
		// hour.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(HOURLY_CRON_EXPRESSION,
				triggerClass);
	}

	/** Returns the instance. */
	public static synchronized BundleContext getInstance() {
		// Fails if no bundle context has been constructed yet.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
