package com.melnevo.commons;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Assists with detecting the Melnevo installation location and resolving paths within the installation directory.
 */
public final class MelnevoInstallationUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String MELNEVO_HOME_ENV_VAR = "MELNEVO_HOME";
    private static final String MELNEVO_CONFIG_ENV_VAR = "MELNEVO_CONFIG";
    private static final String CONFIG_DIR_NAME = "config";
    /**
     * Static initialization order matters: each constant below reads those declared above it, so
     * reordering would pass nulls.
     */
    private static final Path WORKING_DIRECTORY = detectWorkingDirectory();
    /**
     * Null when MELNEVO_HOME is unset or empty.
     */
    private static final @Nullable Path INSTALLATION_DIRECTORY = detectInstallationDirectory();
    private static final ImmutableList<Path> ROOT_DIRECTORIES = detectRootDirectories(WORKING_DIRECTORY,
            INSTALLATION_DIRECTORY);
    private static final ImmutableList<Path> CONFIG_DIRECTORIES = detectConfigDirectories(ROOT_DIRECTORIES);

    private MelnevoInstallationUtils() {
    }

    /** Returns the current working directory. */
    private static Path detectWorkingDirectory() {
        return Paths.get(System.getProperty("user.dir"));
    }

    /**
     * Returns null rather than an empty path so root detection can skip it.
     */
    private static Path detectInstallationDirectory() {
        String melnevoHome = System.getenv(MELNEVO_HOME_ENV_VAR);
        if (!StringUtils.isEmpty(melnevoHome)) {
            return Paths.get(melnevoHome);
        }
        return null;
    }

    /** Detects the directories that can be used to resolve paths to installed components. */
    private static ImmutableList<Path> detectRootDirectories(Path workingDirectory,
                                                             Path installationDirectory) {
        List<Path> rootDirs = new ArrayList<>();
        // The working directory always comes first, so it wins over the installation directory
        // when both contain a path.
        rootDirs.add(workingDirectory);
        if (installationDirectory != null) {
            rootDirs.add(installationDirectory);
        }
        return ImmutableList.copyOf(rootDirs);
    }

    /**
     * Detects the directories that can be used to resolve config file paths to installed components.
     */
    private static ImmutableList<Path> detectConfigDirectories(ImmutableList<Path> rootDirectories) {
        List<Path> configDirs = new ArrayList<>();
        String customConfigDir = System.getenv(MELNEVO_CONFIG_ENV_VAR);
        // A custom config dir from MELNEVO_CONFIG takes precedence over every root's config
        // folder.
        if (!StringUtils.isEmpty(customConfigDir)) {
            configDirs.add(Paths.get(customConfigDir));
        }
        rootDirectories.forEach(dir -> configDirs.add(dir.resolve(CONFIG_DIR_NAME)));
        // Only directories existing at class load are kept; ones created later are never searched.
        return configDirs.stream().filter(Files::isDirectory).collect(ImmutableList.toImmutableList());
    }

    /** Returns the location of the Melnevo installation folder. */
    public static Optional<Path> getInstallationDirectory() {
        return Optional.ofNullable(INSTALLATION_DIRECTORY);
    }

    /**
     * Returns a {@link Path} that represents the given path by resolving it against installation directories and the
     * current working directory.
     */
    public static Optional<Path> locateRootPath(String name) {
        // The name as given, relative to the working directory or absolute, is tried before the
        // root directories; the first readable hit wins.
        return Streams.concat(Stream.of(Paths.get(name)), ROOT_DIRECTORIES.stream().map(dir -> dir.resolve(name)))
                .filter(Files::isReadable).findFirst();
    }

    /** Resolves the given path against installation directories and the current working directory. */
    public static Path getRootPath(String name) {
        // Falls back to the unresolved name, so the returned path may not exist.
        return locateRootPath(name).orElse(Paths.get(name));
    }

    /**
     * Walks the TS repository root path (assumed to be one of the root paths) directory tree and returns the set of
     * directories whose name matches {@param name}. This is only enabled during development.
     */
    public static UnmodifiableSet<Path> getRepositoryDirectories(String name) {
        Set<Path> result = new HashSet<>();
        // also check the repository root path, i.e., the current dir
        Path rootPath = Paths.get(name).toAbsolutePath();
        // A directory with the given name under the working directory is included besides those
        // found in the tree walk.
        if (Files.isDirectory(rootPath)) {
            result.add(rootPath.toAbsolutePath());
        }

        // traverse the whole repository structure and collect desired directories
        Path serverPath = getMelnevoRepositoryRootPath(rootPath).resolve("server");
        CCSMAssert.isTrue(Files.isDirectory(serverPath),
                () -> String.format("Expected to find a \"server\" directory within the melnevo repository: %s",
                        serverPath.getParent().toAbsolutePath()));

        try {
            Files.walkFileTree(serverPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The walk always descends into server and its direct children; deeper
                    // directories are matched by name.
                    if (dir.equals(serverPath) || dir.getParent().equals(serverPath)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (dir.endsWith(name)) {
                        result.add(dir.toAbsolutePath());
                        // After a match at a level, the remaining siblings at that level are
                        // skipped, so at most one match per parent is recorded.
                        return FileVisitResult.SKIP_SIBLINGS;
                    }
                    // Non-matching directories below the second level are not descended into,
                    // keeping the walk shallow.
                    return FileVisitResult.SKIP_SUBTREE;
                }
            });
        } catch (IOException e) {
            // Walk errors are logged, and whatever was collected so far is still returned.
            LOGGER.error("Unable to detect all check-descriptions paths", e);
        }

        return CollectionUtils.asUnmodifiable(result);
    }

    private static Path getMelnevoRepositoryRootPath(Path rootPath) {
        // Fails unless dev mode is enabled, since a repository checkout is only expected then.
        CCSMAssert.isTrue(EFeatureToggle.ENABLE_DEV_MODE.isEnabled(),
                () -> String.format("Expected feature toggle \"%s\" to be enabled", EFeatureToggle.ENABLE_DEV_MODE));

        Path currentPath = rootPath;

        // search upwards for the Melnevo repository root path (which contains the file gradlew.bat inside the dir)
        while (currentPath != null && !Files.exists(currentPath.resolve("gradlew.bat"))) {
            currentPath = currentPath.getParent();
        }

        return Objects.requireNonNull(currentPath,
                () -> String.format("Could not find \"melnevo\" repository root directory within: %s", rootPath));
    }

    /** Looks for a config file with the given name and returns the one it finds first. */
    public static Optional<File> locateConfigFile(String filename) {
        return CONFIG_DIRECTORIES.stream().map(configDir -> configDir.resolve(filename).toFile())
                .filter(File::canRead).findFirst();
    }

    /**
     * Returns the available config files. Be aware that the files might get deleted or moved while the stream is
     * iterated, unreadable or even same files might be returned for different root directory locations.
     */
    public static Stream<File> listConfigFiles() {
        // Directories are visited in CONFIG_DIRECTORIES order; the same file name may appear from
        // several directories.
        return CONFIG_DIRECTORIES.stream().flatMap(MelnevoInstallationUtils::listReadableFiles).map(Path::toFile);
    }

    private static Stream<Path> listReadableFiles(Path directory) {
        try {
            return Files.list(directory).filter(Files::isReadable).filter(Files::isRegularFile);
        } catch (IOException e) {
            // An unlistable directory contributes no files instead of failing the whole stream.
            return Stream.empty();
        }
    }
}
