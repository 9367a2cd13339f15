/*
 * Sets up this bundle once. The first context constructed stores itself as the singleton,
 * registers the bundle's services with the service registry and adds two debug dumpers, while
 * later instances run only the base constructor. getInstance returns that first instance and is
 * synchronized on the class, the same lock the constructor holds, so a caller never sees a
 * half-done setup.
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

/** Context from this bundle. */
public class BundleContext extends BundleContextBase {

	/** The singleton instance for this bundle. */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		synchronized (BundleContext.class) {
			// A second instance skips registration, so services and dumpers are never registered
			// twice.
			if (instance != null) {
				// The setup is only done for the first instance.
				return;
			}
			instance = this;

			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
			registerDebugDumpers();
		}
	}

	/** Register debug dumpers of this bundle. */
	private static void registerDebugDumpers() {
		// The commit-tree dumper opens the project's storage system from the root storage and the
		// project name, then passes it with false and the writer to generateDump.
		DebugDumper.register(IDebugDumper.create("commit-tree", true, (
				rootStorageSystem, projectName, writer) -> DebugCommitTreeDumpService.generateDump(IndexUtils
				.openProjectStorageSystem(rootStorageSystem, projectName), false, writer)));

		DebugDumper.register(IDebugDumper.create("commit-descriptors", true, (
				rootStorageSystem, projectName, writer) -> {
			// The commit-descriptors dumper reads every commit from the project's commit
			// descriptor index and writes them through dumpCommits.
			CommitDescriptorIndex commitDescriptorIndex = IndexUtils
					.openProjectStorageSystem(rootStorageSystem, projectName).openProjectIndex(CommitDescriptorIndex.class, null);
			List<ParentedCommitDescriptor> allCommits = commitDescriptorIndex.getAllCommits();
			DebugCommitDescriptorDumpService.dumpCommits(allCommits, writer);
		}));
	}

	/**
	 * Get instance.
	 */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
