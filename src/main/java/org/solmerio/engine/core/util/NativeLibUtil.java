package org.solmerio.engine.core.util;

import com.melnevo.commons.MelnevoInstallationUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for locating native libraries in the natives directories of
 * the installation.
 */
public final class NativeLibUtil {

	/**
	 * Computed once at class initialization, so directories created or removed later are not seen
	 * and a dev-mode toggle change after first use has no effect.
	 */
	private static final UnmodifiableSet<Path> NATIVES_DIRECTORIES = CollectionUtils
			.asUnmodifiable(collectNativeDirectories());

	/**
	 * Uses the installation's lib/natives directory if it exists, otherwise the
	 * repository's natives directories in dev mode.
	 */
	private static Set<Path> collectNativeDirectories() {
		Optional<Path> libNatives = MelnevoInstallationUtils.locateRootPath("lib/natives")
				.map(Path::toAbsolutePath).filter(path -> Files.isDirectory(path));
		// An existing installation directory takes precedence over dev mode, so repository natives
		// are never searched when lib/natives exists.
		if (libNatives.isPresent()) {
			return Collections.singleton(libNatives.get());
		}
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			return MelnevoInstallationUtils.getRepositoryDirectories("natives");
		}
		return Collections.emptySet();
	}

	/** Retrieves a prebuilt native lib from the natives directories. */
	public static @NonNull File getNativeLib(String libName) {
		// Directories are searched in set iteration order and the first match wins.
		for (Path nativesDirectory : NATIVES_DIRECTORIES) {
			Path libPath = nativesDirectory.resolve(libName);
			if (Files.exists(libPath)) {
				return libPath.toFile();
			}
		}
		
		// An empty set means no installation directory and dev mode off, which is reported
		// separately from a missing library.
		if (NATIVES_DIRECTORIES.isEmpty()) {
			throw new NoSuchElementException("No source directories for native libs were provided.");
		} else {
			throw new NoSuchElementException("Could not find native lib '%s' in %s".formatted(libName, NATIVES_DIRECTORIES));
		}
	}

	/** Private constructor as this is a utility class. */
	private NativeLibUtil() {
		// Throwing here also blocks instantiation through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

}
