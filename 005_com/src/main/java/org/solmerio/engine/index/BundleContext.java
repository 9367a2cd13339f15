/*
 * Sets up this bundle once: the first constructed context records itself as the shared instance
 * and, under a lock on the class, registers global indices, four server options, an analysis
 * contributor, three repository connector descriptors and an alias cache initializer. Later
 * constructions still run the base constructor but register nothing. getInstance hands back the
 * recorded context, so a context must be constructed before it is called.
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

/** {@link BundleContext} for this bundle. */
public class BundleContext extends BundleContextBase {

	/** The singleton instance. */
	private static BundleContext instance;

	/**
	 * Creates the context. Only the first created instance registers indices,
	 * options, contributors and connectors.
	 */
	public BundleContext(BundleInfo info) {
		super(info);

		// This is the same monitor that the static synchronized getInstance holds, so getInstance
		// blocks until the first constructor has finished all its registrations.
		synchronized (BundleContext.class) {
			if (instance != null) {
				// Only the first context is recorded; later ones stay usable objects but never
				// touch the registries, so nothing is registered twice.
				return;
			}
			instance = this;
			registerGlobalIndices(info);
			registerOptions();
			ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
			ConfigRegistry.getInstance().addConnectorDescriptor(SVNRepositoryConnectorDescriptor.class);
			ConfigRegistry.getInstance().addConnectorDescriptor(FileSystemRepositoryConnectorDescriptor.class);
			ConfigRegistry.getInstance().addConnectorDescriptor(MultiVersionFileSystemRepositoryConnectorDescriptor.class);
			IndexCacheRegistry.INSTANCE.registerCacheInitializer(ProjectIndex::initializeAliasCache);
		}
	}

	/** Register all options available on the server. */
	private static void registerOptions() {
		// This runs only from the first constructor, so each of the four option keys is registered
		// exactly once.
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();

		serverOptionRegistry.registerOptionDescriptor(
				"admin.contact.url",
				"Admin Contact URL", AdminContactUrlOption.class,
				false, false);

		serverOptionRegistry.registerOptionDescriptor(
				"ts.data-privacy",
				"Data Privacy Settings", DataPrivacyOption.class,
				false, false);

		serverOptionRegistry.registerOptionDescriptor(
				"ts.shadow-mode",
				"Shadow Mode", ShadowModeOption.class,
				false, false);

		serverOptionRegistry.registerOptionDescriptor(
				"ts.working.directory",
				"Melnevo Working Directory", MelnevoWorkingDirectoryOption.class,
				false, false);
	}

	/**
	 * Adds global indices to the registry of globally available indices.
	 */
	private static void registerGlobalIndices(BundleInfo info) {
		// The crawler collects the indices for this bundle's info, and the result goes straight to
		// the schema registry.
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.getInstance().collectGlobalIndices(info));
	}

	/** Returns the singleton bundle context. */
	public static synchronized BundleContext getInstance() {
		// The base class's assertion checks the shared instance before it is returned.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
