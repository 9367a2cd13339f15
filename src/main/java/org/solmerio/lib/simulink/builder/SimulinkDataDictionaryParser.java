package org.solmerio.lib.simulink.builder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the bus definitions of a Simulink data dictionary (.sldd), a zip package of XML parts. A
 * bus is an XML element of class "Simulink.Bus" (the value of a dictionary entry, whose "Name"
 * parameter names the bus); its elements are the elements of class "Simulink.BusElement" below
 * it, each with a "Name" and a "DataType" parameter. A data type referring to a bus
 * (<code>Bus: Name</code>) is reduced to the bus name.
 */
public class SimulinkDataDictionaryParser implements Closeable {

	/** Class of buses. */
	private static final String BUS_CLASS = "Simulink.Bus";

	/** Class of bus elements. */
	private static final String BUS_ELEMENT_CLASS = "Simulink.BusElement";

	/** Prefix of data types naming a bus. */
	private static final String BUS_TYPE_PREFIX = "Bus:";

	/** The stream to read. */
	private final InputStream inputStream;

	/** The uniform path of the dictionary, for messages. */
	private final String uniformPath;

	/** Constructor. */
	public SimulinkDataDictionaryParser(InputStream inputStream, String uniformPath) {
		this.inputStream = inputStream;
		this.uniformPath = uniformPath;
	}

	/** Reads the dictionary and returns the buses by name with their elements. */
	public PairList<String, List<SimulinkBusElement>> parse() throws IOException, SimulinkModelBuildingException {
		SimulinkPackage dictionary = SimulinkPackage.fromZip(inputStream.readAllBytes(), uniformPath);
		if (dictionary.getParts().isEmpty()) {
			throw new SimulinkModelBuildingException("No data dictionary content found in " + uniformPath);
		}

		PairList<String, List<SimulinkBusElement>> buses = new PairList<>();
		for (Map.Entry<String, byte[]> part : dictionary.getParts().entrySet()) {
			if (part.getKey().endsWith(".xml")) {
				Document document = dictionary.parseXmlPart(part.getKey());
				collectBuses(document.getDocumentElement(), buses);
			}
		}
		return buses;
	}

	/** Collects the buses at and below the given element. */
	private static void collectBuses(Element element, PairList<String, List<SimulinkBusElement>> buses) {
		if (BUS_CLASS.equals(element.getAttribute("Class")) && element.getParentNode() instanceof Element) {
			String busName = getParameter((Element) element.getParentNode(), "Name");
			if (busName != null) {
				List<SimulinkBusElement> elements = new ArrayList<>();
				collectBusElements(element, elements);
				buses.add(busName, elements);
				return;
			}
		}
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			collectBuses(child, buses);
		}
	}

	/** Collects the bus elements below the given element. */
	private static void collectBusElements(Element element, List<SimulinkBusElement> elements) {
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			String name = getParameter(child, "Name");
			if (BUS_ELEMENT_CLASS.equals(child.getAttribute("Class")) && name != null) {
				elements.add(new SimulinkBusElement(name, normalizeDataType(getParameter(child, "DataType"))));
			} else {
				collectBusElements(child, elements);
			}
		}
	}

	/** Returns the text of the child parameter element with the given name, or <code>null</code>. */
	private static String getParameter(Element element, String name) {
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			if ("P".equals(child.getTagName()) && name.equals(child.getAttribute("Name"))) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	/** Reduces a data type naming a bus to the bus name. */
	private static String normalizeDataType(String dataType) {
		if (dataType != null && dataType.startsWith(BUS_TYPE_PREFIX)) {
			return dataType.substring(BUS_TYPE_PREFIX.length()).trim();
		}
		return dataType;
	}

	/** Closes the stream. */
	@Override
	public void close() throws IOException {
		inputStream.close();
	}
}
