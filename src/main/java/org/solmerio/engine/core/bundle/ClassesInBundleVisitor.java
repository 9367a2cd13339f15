package org.solmerio.engine.core.bundle;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Visits the classes of a bundle, i.e. the classes in its classes directory (a directory or jar)
 * whose package is the bundle's id or a sub-package of it. Classes that cannot be loaded (e.g.
 * because a library they need is missing) are skipped with a warning.
 */
public abstract class ClassesInBundleVisitor {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Suffix of class files. */
	private static final String CLASS_FILE_SUFFIX = ".class";

	/**
	 * Calls {@link #visitClass(Class)} for each class of the bundle accepted by the filter, in the
	 * order of the class names.
	 */
	public void iterateThroughClasses(BundleInfo bundleInfo, Predicate<Class<?>> filter) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = ClassesInBundleVisitor.class.getClassLoader();
		}
		for (String className : listClassNames(bundleInfo)) {
			Class<?> loadedClass;
			try {
				loadedClass = Class.forName(className, false, classLoader);
			} catch (ClassNotFoundException | LinkageError e) {
				LOGGER.warn("Skipping class " + className + " of bundle " + bundleInfo.getId()
						+ " that cannot be loaded: " + e);
				continue;
			}
			if (filter.test(loadedClass)) {
				visitClass(loadedClass);
			}
		}
	}

	/** Called for each class of the bundle accepted by the filter. */
	protected abstract void visitClass(Class<?> visitedClass);

	/** Returns the names of the classes of the bundle, sorted. */
	private static List<String> listClassNames(BundleInfo bundleInfo) {
		File classesDirectory = bundleInfo.getClassesDirectory();
		List<String> classFiles = new ArrayList<>();
		try {
			if (classesDirectory.isDirectory()) {
				listClassFilesInDirectory(classesDirectory.toPath(), bundleInfo.getId().replace('.', '/'), classFiles);
			} else if (classesDirectory.isFile()) {
				listClassFilesInJar(classesDirectory, classFiles);
			} else {
				LOGGER.warn("Classes directory " + classesDirectory + " of bundle " + bundleInfo.getId()
						+ " does not exist");
			}
		} catch (IOException | UncheckedIOException e) {
			LOGGER.error("Could not list classes of bundle " + bundleInfo.getId() + " in " + classesDirectory + ": "
					+ e.getMessage(), e);
		}

		List<String> classNames = new ArrayList<>();
		for (String classFile : classFiles) {
			String className = classFile.substring(0, classFile.length() - CLASS_FILE_SUFFIX.length()).replace('/',
					'.');
			// skips module-info and package-info
			if (!className.contains("-") && bundleInfo.containsClass(className)) {
				classNames.add(className);
			}
		}
		Collections.sort(classNames);
		return classNames;
	}

	/**
	 * Adds the class files below the package directory of the root directory, as paths relative
	 * to the root with / as separator.
	 */
	private static void listClassFilesInDirectory(Path root, String packagePath, List<String> classFiles)
			throws IOException {
		Path packageDirectory = root.resolve(packagePath);
		if (!Files.isDirectory(packageDirectory)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(packageDirectory)) {
			paths.filter(path -> path.toString().endsWith(CLASS_FILE_SUFFIX) && Files.isRegularFile(path))
					.forEach(path -> classFiles.add(root.relativize(path).toString().replace(File.separatorChar, '/')));
		}
	}

	/** Adds the class files in the jar, as paths with / as separator. */
	private static void listClassFilesInJar(File jar, List<String> classFiles) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (!entry.isDirectory() && entry.getName().endsWith(CLASS_FILE_SUFFIX)) {
					classFiles.add(entry.getName());
				}
			}
		}
	}
}
