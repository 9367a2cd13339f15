/*
 * Sets up the service bundle when it is first constructed: the first context object becomes the
 * shared instance, the services found are registered, and two named debug dumpers are added. Each
 * dumper opens the named project's storage from the root storage system only when it runs; one
 * writes the commit tree, the other lists the project's commits from the commit descriptor index.
 * getInstance returns that first context.
 */
package com.melnevo.service;

import com.melnevo.service.debug.DebugCommitDescriptorDumpService;
import com.melnevo.service.debug.DebugCommitTreeDumpService;

import java.util.List;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.debug.DebugDumper;
import org.solmerio.engine.index.debug.IDebugDumper;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.service.ServiceRegistry;

/**
 * The service bundle's context.
 */
public class BundleContext extends BundleContextBase {

	/** The singleton instance. */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundle) {
		super(bundle);

		synchronized (BundleContext.class) {
			// A later constructor call keeps the first instance and skips registration, so
			// services and dumpers are registered at most once.
			if (instance != null) {
				return;
			}
			instance = this;

			ServiceRegistry.getInstance().findAndRegisterServices();
			registerDebugDumpers();
		}
	}

	/** Registers all debug dumpers provided by this bundle. */
	private static void registerDebugDumpers() {
		DebugDumper.register(IDebugDumper.create("commit-tree", true,
				(rootStorageSystem, projectName, writer) -> DebugCommitTreeDumpService
						.generateDump(IndexUtils.openProjectStorageSystem(rootStorageSystem, projectName),
								false, writer)));

		DebugDumper.register(IDebugDumper.create("commit-descriptors", true, (rootStorageSystem, projectName, writer) -> {
			// Loads all commits of the project into a list before any of them is written out.
			List<ParentedCommitDescriptor> commits = IndexUtils
					.openProjectStorageSystem(rootStorageSystem, projectName)
					.openProjectIndex(CommitDescriptorIndex.class, null).getAllCommits();
			DebugCommitDescriptorDumpService.dumpCommits(commits, writer);
		}));
	}

	/**
	 * Returns the singleton instance.
	 *
	 * @throws IllegalStateException if no instance is available.
	 */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
