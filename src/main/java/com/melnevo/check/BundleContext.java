package com.melnevo.check;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.java.JavaLangImportCheck;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** The bundle context for this bundle. */
public class BundleContext extends BundleContextBase {

	/** Singleton instance of bundle context. */
	private static BundleContext instance;

	/** Constructor. Automatically registers all custom checks in JAR of bundle. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// Only the first constructed context registers checks; later instances return early and
		// leave the singleton and registry untouched.
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;
			// Automatically register internal checks
			CheckRegistry.getInstance()
					.registerChecksFromClasspathDirectory(bundleInfo.getClassesDirectory());
			// Loads the checks that ship alongside JavaLangImportCheck, whether they sit in a JAR
			// or a classes directory.
			loadChecksFromSameLocationAs(bundleInfo, JavaLangImportCheck.class);
			// Count the checks before loading from the old location
			int checksBeforeLoadingFromOldLocation = CheckRegistry.getInstance().getChecksInfos().size();
			// The count taken just before this load is the baseline, so any check found next to
			// the framework's Check class raises the total and fails the assertion below.
			loadChecksFromSameLocationAs(bundleInfo, Check.class);

			// Registration is assumed to be idempotent for checks already loaded; a duplicate
			// registration that raised the count would trip this assertion.
			CCSMAssert.isTrue(CheckRegistry.getInstance().getChecksInfos().size() == checksBeforeLoadingFromOldLocation,
					() -> "Found some custom checks in wrong location. Move them to engine/com.melnevo.check/");
		}
	}

	/**
	 * Loads all checks found in the same JAR or classes directory as the given class. The class may either be from this
	 * bundle's JAR or its classes directory, or be part of the shared `com.melnevo.check` project or the
	 * eu.galriro.check project.
	 */
	private void loadChecksFromSameLocationAs(BundleInfo bundleInfo, Class referenceClass) {
		try {
			// Resolves the JAR file or classes directory that holds the reference class.
			String classPath = ClassPathUtils.createClassPath(null, referenceClass);
			File classPathFile = new File(classPath);
			if (classPathFile.isFile() && "jar".equals(FileSystemUtils.getFileExtension(classPathFile))) {
				CheckRegistry.getInstance().loadChecksFromJar(classPathFile);
			} else if (!classPathFile.equals(bundleInfo.getClassesDirectory())) {
				CheckRegistry.getInstance().registerChecksFromClasspathDirectory(classPathFile);
			}
		} catch (IOException e) {
			// Ignored
			return;
		}
	}

	/** Returns the singleton instance of {@link BundleContext}. */
	public synchronized static BundleContext getInstance() {
		// Fails if no BundleContext has been constructed yet.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
