package org.solmerio.engine.dotnet.resource.parser;

/**
 * The formats of Visual Studio project files, told apart by the root element of the file.
 */
public enum ESolutionFormatVersion {

	/** The XML format of Visual Studio .NET 2002 and 2003 (root element {@code VisualStudioProject}). */
	VS_2002_2003("VisualStudioProject", false),

	/** The MSBuild format of Visual Studio 2005 and later (root element {@code Project}). */
	MSBUILD("Project", true);

	/** The name of the root element of project files of this format. */
	private final String rootElementName;

	/** Whether project files of this format can be parsed. */
	private final boolean supported;

	/** Constructor. */
	ESolutionFormatVersion(String rootElementName, boolean supported) {
		this.rootElementName = rootElementName;
		this.supported = supported;
	}

	/** Returns whether project files of this format can be parsed. */
	public boolean isSupported() {
		return supported;
	}

	/**
	 * Returns the format of a project file with the given root element name.
	 *
	 * @throws UnsupportedFormatException
	 *             if no format has this root element.
	 */
	public static ESolutionFormatVersion fromRootElement(String rootElementName) throws UnsupportedFormatException {
		for (ESolutionFormatVersion version : values()) {
			if (version.rootElementName.equalsIgnoreCase(rootElementName)) {
				return version;
			}
		}
		throw new UnsupportedFormatException(
				"Unknown project file format with root element " + rootElementName);
	}

	/** Thrown for a project file whose format cannot be parsed. */
	public static class UnsupportedFormatException extends Exception {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public UnsupportedFormatException(String message) {
			super(message);
		}
	}
}
