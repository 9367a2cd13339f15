package org.solmerio.engine.dotnet.resource.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses Visual Studio (MSBuild) project files such as {@code .csproj}: the source files they compile
 * ({@code Compile} items) and the projects they reference ({@code ProjectReference} items), both as
 * written in the file, i.e. relative to the project file.
 */
public final class ProjectParser {

	/** The MSBuild item naming a compiled source file. */
	private static final String COMPILE_ITEM = "Compile";

	/** The MSBuild item naming a referenced project. */
	private static final String PROJECT_REFERENCE_ITEM = "ProjectReference";

	/** The attribute holding the path of an item. */
	private static final String INCLUDE_ATTRIBUTE = "Include";

	/** Not instantiable. */
	private ProjectParser() {
		// utility class
	}

	/**
	 * Parses the content of a project file.
	 *
	 * @throws SolmeRioException
	 *             if the content is no well-formed XML.
	 * @throws ESolutionFormatVersion.UnsupportedFormatException
	 *             if the project file has a format that cannot be parsed.
	 */
	public static VisualStudioProject parse(String content)
			throws SolmeRioException, ESolutionFormatVersion.UnsupportedFormatException {
		Document document;
		try {
			document = XMLUtils.parse(new InputSource(new StringReader(content)));
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Cannot parse project file: " + e.getMessage(), e);
		}
		Element root = document.getDocumentElement();
		ESolutionFormatVersion version = ESolutionFormatVersion.fromRootElement(localName(root));
		if (!version.isSupported()) {
			throw new ESolutionFormatVersion.UnsupportedFormatException(
					"Project files of format " + version + " are not supported");
		}
		return new VisualStudioProject(includes(root, COMPILE_ITEM), includes(root, PROJECT_REFERENCE_ITEM));
	}

	/** Returns the Include paths of all items with the given name below the root. */
	private static List<String> includes(Element root, String itemName) {
		List<String> result = new ArrayList<>();
		NodeList elements = root.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String include = element.getAttribute(INCLUDE_ATTRIBUTE);
			if (itemName.equals(localName(element)) && !include.isEmpty()) {
				result.add(include.trim());
			}
		}
		return result;
	}

	/** Returns the name of the element without namespace prefix. */
	private static String localName(Element element) {
		String name = element.getTagName();
		return name.substring(name.indexOf(':') + 1);
	}

	/** The contents of a parsed project file. */
	public static class VisualStudioProject {

		/** The compiled source files, relative to the project file. */
		private final List<String> relativeSources;

		/** The referenced project files, relative to the project file. */
		private final List<String> projectReferences;

		/** Constructor. */
		public VisualStudioProject(List<String> relativeSources, List<String> projectReferences) {
			this.relativeSources = Collections.unmodifiableList(relativeSources);
			this.projectReferences = Collections.unmodifiableList(projectReferences);
		}

		/** Returns the compiled source files, relative to the project file. */
		public List<String> getRelativeSources() {
			return relativeSources;
		}

		/** Returns the referenced project files, relative to the project file. */
		public List<String> getProjectReferences() {
			return projectReferences;
		}
	}
}
