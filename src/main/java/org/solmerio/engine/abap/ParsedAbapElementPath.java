package org.solmerio.engine.abap;

import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * An ABAP element path of the Melnevo exporter format, taken apart. Such a path
 * ends with {@code <PACKAGE>/<OBJTYPE>/<OBJNAME>.abap} (e.g.
 * {@code $TMP/PROG/ZREPORT.abap}); the elements of function groups and the
 * includes of classes and interfaces lie one folder deeper, in a folder named
 * after their function group or class (e.g.
 * {@code ZPACK/FUGR/ZGROUP/Z_FUNCTION.abap}). Package folders may be nested and
 * preceded by further folders. Names are file names as converted by
 * {@link AbapUtils#convertFileNameToAbapName(String, boolean)}.
 */
public class ParsedAbapElementPath {

	/** Form of an SAP object type (e.g. PROG, TABL), also of types unknown to {@link EAbapObjectType}. */
	private static final Pattern OBJECT_TYPE_PATTERN = Pattern.compile("[A-Z0-9]{4}");

	/** The parsed path. */
	private final String path;

	/** The unique name of the element. */
	private final UniqueAbapElementName elementName;

	/** The name of the package containing the element (empty if the path names none). */
	private final String packageName;

	/**
	 * The name of the folder between object type and element (function group or
	 * class name), or <code>null</code> if there is none.
	 */
	private final String containerName;

	/**
	 * Parses a path whose object type must be one of {@link EAbapObjectType}
	 * (other than {@link EAbapObjectType#UNKNOWN}).
	 */
	public ParsedAbapElementPath(String path) throws SolmeRioException {
		this(path, true);
	}

	/**
	 * Parses a path.
	 *
	 * @param strict
	 *            if <code>true</code>, an object type unknown to
	 *            {@link EAbapObjectType} makes the path invalid; if
	 *            <code>false</code>, such a type gives an element of type
	 *            {@link EAbapObjectType#UNKNOWN}.
	 * @throws SolmeRioException
	 *             if the path is no ABAP element path.
	 */
	public ParsedAbapElementPath(String path, boolean strict) throws SolmeRioException {
		this.path = path;
		String[] segments = UniformPathUtils.splitPath(UniformPathUtils.normalizeAllSeparators(path));
		int fileIndex = segments.length - 1;
		if (fileIndex < 1) {
			throw new SolmeRioException("Not a valid ABAP element path: " + path);
		}

		int typeIndex = fileIndex - 1;
		if (knownType(segments[typeIndex]) == null) {
			if (fileIndex >= 2 && knownType(segments[fileIndex - 2]) != null) {
				typeIndex = fileIndex - 2;
			} else if (strict || !OBJECT_TYPE_PATTERN.matcher(segments[typeIndex]).matches()) {
				throw new SolmeRioException("Not a valid ABAP element path (no known object type): " + path);
			}
		}

		String typeString = segments[typeIndex];
		EAbapObjectType type = knownType(typeString);
		String objectName = AbapUtils.convertFileNameToAbapName(stripExtension(segments[fileIndex]), false);
		if (type == null) {
			elementName = new UniqueAbapElementName(objectName, EAbapObjectType.UNKNOWN, typeString);
		} else {
			elementName = new UniqueAbapElementName(objectName, type);
		}

		if (typeIndex < fileIndex - 1) {
			containerName = AbapUtils.convertFileNameToAbapName(segments[typeIndex + 1], false);
		} else {
			containerName = null;
		}

		if (typeIndex > 0) {
			packageName = AbapUtils.convertFileNameToAbapName(segments[typeIndex - 1], false);
		} else {
			packageName = "";
		}
	}

	/** Returns the object type named by the string, or null if it names none (or UNKNOWN). */
	private static EAbapObjectType knownType(String typeString) {
		for (EAbapObjectType type : EAbapObjectType.values()) {
			if (type != EAbapObjectType.UNKNOWN && type.name().equals(typeString)) {
				return type;
			}
		}
		return null;
	}

	/** Removes the file extension (from the last dot on) of a file name. */
	private static String stripExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot <= 0) {
			return fileName;
		}
		return fileName.substring(0, dot);
	}

	/** Returns the parsed path. */
	public String getPath() {
		return path;
	}

	/** Returns the unique name of the element. */
	public UniqueAbapElementName getElementName() {
		return elementName;
	}

	/** Returns the name of the package that contains the element (empty if the path has none). */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Returns the name of the function group of a function group element: the
	 * folder that holds the element, or the element itself if it lies directly
	 * in the FUGR folder.
	 */
	public String getFunctionGroup() {
		if (containerName != null) {
			return containerName;
		}
		return elementName.getObjectName();
	}

	/**
	 * Returns the name of the class (or interface) an element belongs to: the
	 * folder that holds a class include, or the element itself if it lies
	 * directly in the CLAS or INTF folder.
	 */
	public String getClassName() {
		if (containerName != null) {
			return containerName;
		}
		return elementName.getObjectName();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return path;
	}
}
