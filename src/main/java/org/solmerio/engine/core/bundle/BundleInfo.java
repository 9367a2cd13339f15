package org.solmerio.engine.core.bundle;

import java.io.File;

/**
 * Describes a bundle: a part of the program identified by a package prefix (its id, e.g.
 * {@code com.melnevo.index}), whose classes are the classes of that package and its sub-packages
 * in the classes directory (a directory or jar file of the class path). A bundle's files (native
 * libraries, sources) are in its location, and its resources in the sub-directory
 * {@value #RESOURCES_DIRECTORY_NAME} of its location.
 */
public class BundleInfo {

	/** Name of the resources directory within the bundle location. */
	public static final String RESOURCES_DIRECTORY_NAME = "resources";

	/** The id of the bundle, which is also the package prefix of its classes. */
	private final String id;

	/** The directory of the bundle's files. */
	private final File location;

	/** The class path entry (directory or jar) holding the bundle's classes. */
	private final File classesDirectory;

	/** Constructor. */
	public BundleInfo(String id, File location, File classesDirectory) {
		this.id = id;
		this.location = location;
		this.classesDirectory = classesDirectory;
	}

	/** Returns the id of the bundle, which is also the package prefix of its classes. */
	public String getId() {
		return id;
	}

	/** Returns the directory of the bundle's files. */
	public File getLocation() {
		return location;
	}

	/** Returns the class path entry (directory or jar) holding the bundle's classes. */
	public File getClassesDirectory() {
		return classesDirectory;
	}

	/** Returns the directory of the bundle's resources. */
	public File getResourcesDirectory() {
		return new File(location, RESOURCES_DIRECTORY_NAME);
	}

	/** Returns whether the class with the given name belongs to the bundle. */
	public boolean containsClass(String className) {
		return className.startsWith(id + ".");
	}

	/** Returns the id. */
	@Override
	public String toString() {
		return id;
	}
}
