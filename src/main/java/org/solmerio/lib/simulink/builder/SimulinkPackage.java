package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The parts of a package-based Simulink file: the entries of a zip file (.slx, .sldd) or the parts
 * of an OPC text package appended to (or making up) an .mdl file. Part names have no leading '/',
 * e.g. <code>simulink/blockdiagram.xml</code>. XML parts can be converted to {@link MdlSection}s.
 */
/* package */ class SimulinkPackage {

	/** Marker starting the OPC text package in an .mdl file. */
	/* package */ static final String OPC_PACKAGE_BEGIN = "__MWOPC_PACKAGE_BEGIN__";

	/** Marker starting a part of an OPC text package. */
	private static final String OPC_PART_BEGIN = "__MWOPC_PART_BEGIN__";

	/** Marker ending an OPC text package. */
	private static final String OPC_PACKAGE_END = "__MWOPC_PACKAGE_END__";

	/** Name of the XML parameter element. */
	private static final String PARAMETER_ELEMENT = "P";

	/** The parts by name. */
	private final Map<String, byte[]> parts;

	/** Name of the file, for messages. */
	private final String originId;

	/** Constructor. */
	private SimulinkPackage(Map<String, byte[]> parts, String originId) {
		this.parts = parts;
		this.originId = originId;
	}

	/** Reads the entries of a zip file. */
	/* package */ static SimulinkPackage fromZip(byte[] data, String originId) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					parts.put(normalizePartName(entry.getName()), zip.readAllBytes());
				}
			}
		}
		return new SimulinkPackage(parts, originId);
	}

	/**
	 * Reads the parts of the OPC text package in the given .mdl text (everything from
	 * {@link #OPC_PACKAGE_BEGIN} on).
	 */
	/* package */ static SimulinkPackage fromOpcText(String text, String originId) {
		Map<String, byte[]> parts = new HashMap<>();
		String currentPart = null;
		StringBuilder content = new StringBuilder();
		for (String line : text.split("\\r?\\n|\\r", -1)) {
			if (line.startsWith(OPC_PART_BEGIN) || line.startsWith(OPC_PACKAGE_END)) {
				if (currentPart != null) {
					parts.put(currentPart, content.toString().getBytes(StandardCharsets.UTF_8));
				}
				currentPart = null;
				content.setLength(0);
				if (line.startsWith(OPC_PART_BEGIN)) {
					currentPart = normalizePartName(line.substring(OPC_PART_BEGIN.length()).trim());
				}
			} else if (currentPart != null) {
				content.append(line).append('\n');
			}
		}
		if (currentPart != null) {
			parts.put(currentPart, content.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new SimulinkPackage(parts, originId);
	}

	/** Removes a leading '/' from a part name. */
	private static String normalizePartName(String name) {
		if (name.startsWith("/")) {
			return name.substring(1);
		}
		return name;
	}

	/** Returns the parts by name. */
	/* package */ Map<String, byte[]> getParts() {
		return parts;
	}

	/** Parses the given XML part, or returns <code>null</code> if there is no such part. */
	/* package */ Document parseXmlPart(String name) throws SimulinkModelBuildingException {
		byte[] content = parts.get(name);
		if (content == null) {
			return null;
		}
		try {
			return XMLUtils.parse(new InputSource(new ByteArrayInputStream(content)));
		} catch (SAXException | IOException e) {
			throw new SimulinkModelBuildingException("Cannot parse " + name + " of " + originId + ": " + e.getMessage(),
					e);
		}
	}

	/**
	 * Converts the root element of the given XML part to a section, or returns <code>null</code>
	 * if there is no such part.
	 */
	/* package */ MdlSection readSectionPart(String name) throws SimulinkModelBuildingException {
		Document document = parseXmlPart(name);
		if (document == null) {
			return null;
		}
		return toSection(document.getDocumentElement());
	}

	/**
	 * Converts an XML element to a section: its attributes and its <code>P</code> children (by
	 * their "Name" attribute) become parameters, its other child elements sub sections. A
	 * <code>System</code> element with a "Ref" attribute is replaced by the system part it refers
	 * to (<code>simulink/systems/&lt;Ref&gt;.xml</code>).
	 */
	/* package */ MdlSection toSection(Element element) throws SimulinkModelBuildingException {
		if ("System".equals(element.getTagName()) && element.hasAttribute("Ref")) {
			String partName = "simulink/systems/" + element.getAttribute("Ref") + ".xml";
			MdlSection system = readSectionPart(partName);
			if (system == null) {
				throw new SimulinkModelBuildingException("Missing system part " + partName + " in " + originId);
			}
			return system;
		}

		MdlSection section = new MdlSection(element.getTagName());
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			section.addParameter(attribute.getNodeName(), attribute.getNodeValue());
		}
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			if (PARAMETER_ELEMENT.equals(child.getTagName())) {
				section.addParameter(child.getAttribute("Name"), child.getTextContent());
			} else {
				section.addSubSection(toSection(child));
			}
		}
		return section;
	}
}
