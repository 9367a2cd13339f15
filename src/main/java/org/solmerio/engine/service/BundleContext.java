package org.solmerio.engine.service;

import com.melnevo.service.admin.compaction.DatabaseCompactionTrigger;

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
 * Bundle context for the main SolmeRio service bundle. See
 * {@link org.solmerio.engine.core.bundle.BundleContextBase} for more information.
 */
public class BundleContext extends BundleContextBase {

	/**
	 * The cron expression executed for periodic maintenance jobs.
	 * <p>
	 * Runs the triggers once an hour at the start of the hour.
	 */
	private static final String HOURLY_CRON_EXPRESSION = "0 * * * *";

	/** The cron expression of the daily maintenance jobs: once a day at 3 a.m. */
	private static final String DAILY_CRON_EXPRESSION = "0 3 * * *";

	/**
	 * Singleton instance. Many bundles access this class to register global
	 * indices or services, so just make it easy for them.
	 */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		// Authenticators are registered before the singleton check, so every bundle's construction
		// runs it; the initialized check inside keeps that from registering twice.
		super(bundleInfo);

		registerAuthenticators();
		// Locking on the class makes the check and the assignment of instance atomic, so only the
		// first constructed context performs global registration.
		synchronized (BundleContext.class) {
			// constructor gets called once for each bundle; additional
			// executions can be prevented by detecting that an instance was
			// already set
			if (instance != null) {
				return;
			}
			// The instance is set before services and indices are registered, so code reached from
			// those calls can already use getInstance.
			instance = this;

			// Service discovery happens exactly once here; registering again would still be
			// skipped per class by the duplicate check in insertService.
			ServiceRegistry.getInstance().findAndRegisterServices();
			registerGlobalIndices();
			registerMaintenanceTriggers();

			// The permission cache initializer is registered only by the first context, together
			// with the global indices it depends on.
			IndexCacheRegistry.INSTANCE.registerCacheInitializer(PermissionIndex::initializePermissionCache);
		}
	}

	/**
	 * Registers the three built-in authenticators unless the manager reports itself initialized.
	 */
	private static void registerAuthenticators() {
		AuthenticationManager authenticationManager = AuthenticationManager.getInstance();

		// ensure that even during extension setup, only a single thread can
		// register authenticators
		synchronized (authenticationManager) {
			// Once the manager is initialized, later calls leave its authenticator set untouched.
			if (!authenticationManager.isInitialized()) {
				authenticationManager.registerAuthenticator(HashedStoredPasswordAuthenticator.class);
				authenticationManager.registerAuthenticator(AcceptAllAuthenticator.class);
				authenticationManager.registerAuthenticator(DenyAllAuthenticator.class);
			}
		}
	}

	/** Collect and register all global indices. */
	private static void registerGlobalIndices() {
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/** Registers the maintenance triggers that run every hour and the daily database compaction. */
	private static void registerMaintenanceTriggers() {
		// All three triggers share the hourly cron expression, so they fire at minute zero of
		// every hour.
		registerHourlyMaintenanceTrigger(OutdatedSessionCleanupTrigger.class);
		registerHourlyMaintenanceTrigger(OldLogsCleanupTrigger.class);
		registerHourlyMaintenanceTrigger(PersistenceMaintenanceTrigger.class);
		// The full database compaction is expensive, so it runs once a day at night.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(DAILY_CRON_EXPRESSION,
				DatabaseCompactionTrigger.class);
	}

	private static void registerHourlyMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(HOURLY_CRON_EXPRESSION, triggerClass);
	}

	/** Return singleton instance of this bundle. */
	public synchronized static BundleContext getInstance() {
		// Fails the assertion if no context has been constructed yet, rather than returning null.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
