/*
 * Bundle context for the index engine: the first instance constructed becomes the process-wide
 * singleton. While holding the class lock, that first instance registers the global schema
 * indices, the server option descriptors, the analysis config contributor, three repository
 * connector descriptor classes (SVN, plain file system and multi-version file system) and a cache
 * initializer. getInstance hands out that first instance and is only usable after a constructor
 * has run.
 */
package org.solmerio.engine.index;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.analyses.AnalysisContributor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.cache.IndexCacheRegistry;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.repository.filesystem.multiversion.MultiVersionFileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.repository.svn.SVNRepositoryConnectorDescriptor;
import org.solmerio.engine.persistence.index.IndexCrawler;

/** Core context. */
public class BundleContext extends BundleContextBase {

	/** Singleton instance */
	private static BundleContext instance;

	/** Constructor */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// The class lock makes the check and the registrations atomic, so two contexts constructed
		// concurrently cannot both register.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// Any later context still has its base initialized by super, but it neither
				// replaces the singleton nor repeats the registrations.
				return;
			}

			// Assigned before the registrations, so a call to getInstance made from this thread
			// during them re-enters the same lock and gets this object.
			instance = this;

			registerGlobalIndices();
			registerOptions();

			ConfigRegistry.getInstance().addContributor(
					new AnalysisContributor());

			ConfigRegistry.getInstance().addConnectorDescriptor(
					SVNRepositoryConnectorDescriptor.class);
			ConfigRegistry.getInstance().addConnectorDescriptor(
					FileSystemRepositoryConnectorDescriptor.class);
			ConfigRegistry.getInstance().addConnectorDescriptor(
					MultiVersionFileSystemRepositoryConnectorDescriptor.class);

			// Hands ProjectIndex::initializeAliasCache to the cache registry as an initializer
			// rather than running it here.
			IndexCacheRegistry.INSTANCE
					.registerCacheInitializer(ProjectIndex::initializeAliasCache);
		}
	}

	/** Registers all server option descriptors. */
	private static void registerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry
				.getInstance();
		serverOptionRegistry.registerOptionDescriptor("admin.contact.url",
				"Admin Contact URL", AdminContactUrlOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("ts.data-privacy",
				"Data Privacy Settings", DataPrivacyOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("ts.shadow-mode",
				"Shadow Mode", ShadowModeOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor(
				"ts.working.directory", "Melnevo Working Directory",
				MelnevoWorkingDirectoryOption.class, false, false);
	}

	/** Registers all global schema-level indices */
	private static void registerGlobalIndices() {
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(
				IndexCrawler.collectGlobalIndices());
	}

	/**
	 * Return the global instance
	 */
	public synchronized static BundleContext getInstance() {
		// Guards against callers that run before any BundleContext has been constructed.
		assertInstanceIsNotNull(instance);

		return instance;
	}
}
