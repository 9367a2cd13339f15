package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Registry of the available checks. Checks are classes annotated with
 * {@link Check}, found in class directories and JAR files; each is
 * registered once under its identifier and described by a {@link CheckInfo}.
 * Singleton, thread-safe.
 */
public class CheckRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Extension of class files. */
	private static final String CLASS_FILE_EXTENSION = ".class";

	/** The singleton instance. */
	private static final CheckRegistry INSTANCE = new CheckRegistry();

	/** The registered checks by identifier, in registration order. */
	private final Map<String, CheckInfo> checksByIdentifier = new LinkedHashMap<>();

	/** The number of checks registered from each location (class directory or JAR). */
	private final Map<String, Integer> checkCountByLocation = new LinkedHashMap<>();

	/** Only the singleton. */
	private CheckRegistry() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static CheckRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers all checks whose class files lie in the given class directory
	 * (the root of the package hierarchy). The classes are loaded by the class
	 * loader of the registry.
	 */
	public synchronized void registerChecksFromClasspathDirectory(File classesDirectory) {
		if (classesDirectory == null || !classesDirectory.isDirectory()) {
			LOGGER.warn("Cannot register checks from " + classesDirectory + ": no directory");
			return;
		}
		Path root = classesDirectory.toPath();
		List<String> classNames = new ArrayList<>();
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(file -> file.toString().endsWith(CLASS_FILE_EXTENSION)).forEach(file -> classNames
					.add(toClassName(root.relativize(file).toString().replace(File.separatorChar, '/'))));
		} catch (IOException e) {
			LOGGER.error("Cannot read class directory " + classesDirectory, e);
			return;
		}
		registerChecks(classNames, CheckRegistry.class.getClassLoader(), classesDirectory.getAbsolutePath());
	}

	/**
	 * Registers all checks in the given JAR file. Classes the class loader of
	 * the registry already knows are taken from it; others are loaded from the
	 * JAR.
	 */
	public synchronized void loadChecksFromJar(File jarFile) {
		List<String> classNames = new ArrayList<>();
		try (JarFile jar = new JarFile(jarFile)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String entryName = entries.nextElement().getName();
				if (entryName.endsWith(CLASS_FILE_EXTENSION)) {
					classNames.add(toClassName(entryName));
				}
			}
		} catch (IOException e) {
			LOGGER.error("Cannot read checks JAR " + jarFile, e);
			return;
		}
		ClassLoader classLoader;
		try {
			// never closed: the loaded checks need it as long as they run
			classLoader = new URLClassLoader(new URL[] { jarFile.toURI().toURL() },
					CheckRegistry.class.getClassLoader());
		} catch (MalformedURLException e) {
			LOGGER.error("Cannot load checks from " + jarFile, e);
			return;
		}
		registerChecks(classNames, classLoader, jarFile.getAbsolutePath());
	}

	/**
	 * Registers the checks of all JAR files in the given directory of custom
	 * checks. A missing directory is ignored.
	 */
	public synchronized void registerCheckDirectory(File checksDirectory) {
		if (checksDirectory == null || !checksDirectory.isDirectory()) {
			LOGGER.info("No custom checks directory at " + checksDirectory);
			return;
		}
		File[] jarFiles = checksDirectory.listFiles((directory, name) -> name.toLowerCase().endsWith(".jar"));
		if (jarFiles == null) {
			return;
		}
		for (File jarFile : jarFiles) {
			loadChecksFromJar(jarFile);
		}
	}

	/** Returns the class name for the path (with '/') of a class file. */
	private static String toClassName(String classFilePath) {
		return classFilePath.substring(0, classFilePath.length() - CLASS_FILE_EXTENSION.length()).replace('/', '.');
	}

	/** Registers the checks among the given classes, counting them for the given location. */
	private void registerChecks(List<String> classNames, ClassLoader classLoader, String location) {
		int count = 0;
		for (String className : classNames) {
			// nested classes and package or module descriptors are no checks
			if (className.contains("$") || className.endsWith("package-info") || className.endsWith("module-info")) {
				continue;
			}
			Class<?> checkClass;
			try {
				checkClass = Class.forName(className, false, classLoader);
			} catch (ClassNotFoundException | LinkageError e) {
				LOGGER.debug("Skipping class " + className + " of " + location + ": " + e);
				continue;
			}
			if (checkClass.isAnnotationPresent(Check.class) && registerCheck(checkClass)) {
				count++;
			}
		}
		if (count > 0) {
			checkCountByLocation.merge(location, count, Integer::sum);
		}
	}

	/**
	 * Registers the given check class. Returns whether it was newly registered
	 * (a class registered before is skipped).
	 */
	private boolean registerCheck(Class<?> checkClass) {
		CheckInfo checkInfo;
		try {
			checkInfo = new CheckInfo(checkClass);
		} catch (CheckException | LinkageError e) {
			LOGGER.error("Cannot register check " + checkClass.getName(), e);
			return false;
		}
		CheckInfo existing = checksByIdentifier.get(checkInfo.getIdentifier());
		if (existing != null) {
			if (!existing.getCheckClassName().equals(checkInfo.getCheckClassName())) {
				LOGGER.error("Check " + checkInfo.getCheckClassName() + " has the same identifier as "
						+ existing.getCheckClassName() + ": " + checkInfo.getIdentifier());
			}
			return false;
		}
		checksByIdentifier.put(checkInfo.getIdentifier(), checkInfo);
		return true;
	}

	/** Returns the descriptions of all registered checks. */
	public synchronized List<CheckInfo> getChecksInfos() {
		return CollectionUtils.asUnmodifiable(new ArrayList<>(checksByIdentifier.values()));
	}

	/** Returns the locations checks were registered from, each with the number of its checks. */
	public synchronized List<Pair<String, Integer>> getChecksPerLocation() {
		List<Pair<String, Integer>> result = new ArrayList<>();
		checkCountByLocation.forEach((location, count) -> result.add(new Pair<>(location, count)));
		return result;
	}

	/**
	 * Creates new instances of the checks with the given identifiers. Unknown
	 * identifiers are logged to the given logger and skipped.
	 */
	public List<CheckInstance> instantiateChecks(Collection<String> checkIdentifiers, ILogger logger)
			throws CheckException {
		return instantiateChecks(checkIdentifiers, logger::warn);
	}

	/**
	 * Creates new instances of the checks with the given identifiers. Unknown
	 * identifiers are logged and skipped.
	 */
	public List<CheckInstance> instantiateChecks(Collection<String> checkIdentifiers) throws CheckException {
		return instantiateChecks(checkIdentifiers, LOGGER::warn);
	}

	/** Creates the check instances, reporting unknown identifiers to the given consumer. */
	private synchronized List<CheckInstance> instantiateChecks(Collection<String> checkIdentifiers,
			Consumer<String> unknownCheckReporter) throws CheckException {
		List<CheckInstance> result = new ArrayList<>();
		for (String identifier : checkIdentifiers) {
			CheckInfo checkInfo = checksByIdentifier.get(identifier);
			if (checkInfo == null) {
				unknownCheckReporter.accept("Unknown check '" + identifier + "' is skipped");
				continue;
			}
			result.add(new CheckInstance(checkInfo));
		}
		return result;
	}
}
