package com.melnevo.commons;

import static java.lang.String.format;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.jspecify.annotations.NonNull;

/**
 * Encapsulates the logic for loading text resources for a given resource directory name from both
 * the disk and the classpath.
 */
public class TextResourceLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the resource directory, e.g., "check-descriptions" or "cluster-definitions" */
	private final String resourceDirectoryName;

	/**
	 * The resource directories to scan for the given {@link #resourceDirectoryName}.
	 */
	private final UnmodifiableSet<Path> resourceDirectories;

	public TextResourceLoader(String resourceDirectoryName) {
		this.resourceDirectoryName = resourceDirectoryName;
		this.resourceDirectories = CollectionUtils.asUnmodifiable(collectResourceDirectories());
	}

	private Set<Path> collectResourceDirectories() {
		Set<Path> result = new HashSet<>();
		// A resource directory found next to the installation is used on its own; repository
		// directories are only searched when none was found and dev mode is on.
		MelnevoInstallationUtils.locateRootPath(resourceDirectoryName).filter(Files::isDirectory)
				.map(Path::toAbsolutePath).ifPresent(result::add);
		if (result.isEmpty() && EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			// In dev mode this may add several directories, one per matching directory inside the
			// repository.
			result.addAll(MelnevoInstallationUtils.getRepositoryDirectories(resourceDirectoryName));
		}
		return result;

	}

	/**
	 * Loads and returns the text content of a check description, or
	 * {@link Optional#empty()} if no description was found or could be read.
	 *
	 * first tries to read the
	 * description from disk. If it is not found, it will then try to load it from
	 * the classpath.
	 *
	 * @param contextClass
	 *            A class in the classpath used as context for other resources in
	 *            the class path.
	 * @param resourcePath
	 *            path relative to the resource directory, e.g. "abc/def/123.md"
	 */
	public Optional<String> getTextResource(Class<?> contextClass, String resourcePath) {
		Optional<InputStream> resourceStream = getTextResourceStream(contextClass, resourcePath);
		if (resourceStream.isEmpty()) {
			return Optional.empty();
		}

		// The stream is closed after reading, including when reading fails.
		try (InputStream stream = resourceStream.get()) {
			return Optional.of(FileSystemUtils.readStream(stream, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// A read failure is logged and reported as empty, the same as a missing resource.
			LOGGER.warn("Unable to read resource {}", resourcePath, e);
		}
		return Optional.empty();
	}

	/**
	 * Loads and returns the text content of a check description asStream, or {@link Optional#empty()} if no description was found or could be read.
	 *
	 * <p>
	 * first tries to read the description from disk. If it is not found, it will then try to load it from the classpath.
	 *
	 * @param resourcePath path relative to the resource directory, e.g. "abc/def/123.md"
	 */
	public Optional<InputStream> getTextResourceStream(@NonNull Class<?> contextClass, @NonNull String resourcePath) {
		CCSMAssert.isNotNull(contextClass, () -> format("Expected \"%s\" to be not null", "contextClass"));
		CCSMAssert.isNotNull(resourcePath, () -> format("Expected \"%s\" to be not null", "resourcePath"));
		CCSMAssert.isNotEmpty(resourcePath, "The given resource path must not be empty");
		// The path is joined to the directory name behind a slash, so a leading slash would give a
		// double slash in the classpath lookup.
		CCSMAssert.isFalse(resourcePath.startsWith("/"), () -> format("Resource path \"%s\" must not start with a '/'", resourcePath));

		// Both lookups always run, so the conflict warning below can be logged even though the
		// file wins.
		Optional<Resource> classPathResource = Resource.asOptional(contextClass, "/" + resourceDirectoryName + "/" + resourcePath);
		Optional<Path> fileResource = getFileFromDirectories(resourcePath);
		if (fileResource.isPresent()) {
			if (classPathResource.isPresent()) {
				LOGGER.warn(
						"Resource has both a file in the filesystem and in the classpath {}. The resource from the filesystem will be used.",
						fileResource.get().toAbsolutePath()
				);
			}
			try {
				return Optional.of(Files.newInputStream(fileResource.get()));
			} catch (IOException e) {
				// If the file cannot be opened, the method falls back to the classpath resource
				// instead of returning empty.
				LOGGER.warn("Unable to read resource from {}", fileResource.get().toAbsolutePath(), e);
			}
		}
		return classPathResource.map(Resource::getAsStream);
	}

	/**
	 * Scans the resource directories (see {@link #resourceDirectories}).
	 *
	 * @param resourcePath The path to the target resource, may be doubly nested
	 * @return The first resource file found, regardless if it is nested within another resource
	 */
	private Optional<Path> getFileFromDirectories(String resourcePath) {
		// HashSet order is not defined, so when several directories contain the resource, which
		// one counts as first can vary.
		List<Path> resolvedResources = resourceDirectories.stream()
				.map(dir -> dir.resolve(resourcePath))
				.filter(Files::isRegularFile)
				.toList();
		if (resolvedResources.isEmpty()) {
			return Optional.empty();
		} else if (resolvedResources.size() > 1) {
			// The supplier builds the path list only if the warning is actually logged.
			LOGGER.warn("Resource has multiple files {}. Using first entry",
				() -> resolvedResources.stream().map(Path::toAbsolutePath).collect(Collectors.toList()));
		}
		return Optional.of(resolvedResources.get(0));
	}

	/**
	 * Scans the resource directories (see {@link #resourceDirectories}).
	 *
	 * @param descriptionPath The path to the directory, may be doubly nested.
	 * @return The first directory nested within the resource directories with the given name
	 */
	public Optional<Path> getDirectoryInResourceFolder(String descriptionPath) {
		List<Path> resolvedCheckDescriptions = getResourceDirectories().stream()
				.map(dir -> dir.resolve(descriptionPath))
				.filter(Files::isDirectory)
				.toList();
		if (resolvedCheckDescriptions.isEmpty()) {
			return Optional.empty();
		} else if (resolvedCheckDescriptions.size() > 1) {
			LOGGER.warn("Multiple matches for directory name {} in {}. Using first entry",
				() -> resolvedCheckDescriptions.stream().map(Path::toAbsolutePath).collect(Collectors.toList()),
				() -> resourceDirectoryName);
		}
		// Same as the file lookup: with several matches, the chosen directory depends on the set's
		// iteration order.
		return Optional.of(resolvedCheckDescriptions.getFirst());
	}
	
	private UnmodifiableSet<Path> getResourceDirectories() {
		return resourceDirectories;
	}
}
