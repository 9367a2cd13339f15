package com.melnevo.index.migration.finding;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Access to the parts of the XML form of an analysis profile (as written by XStream inside a version container):
 * the profile with its options, its quality indicators ({@link QualityIndicator} elements with a name and groups)
 * and their analysis groups ({@link AnalysisGroup} elements with options and a name). Options are stored as
 * {@code <entry><string>key</string><string>value</string></entry>} elements; for a finding, the key is the
 * finding name and the value its enablement.
 */
public final class AnalysisProfileXmlUtils {

	/** Name of the element holding the options of a configurable object. */
	private static final String OPTIONS_ELEMENT = "options";

	/** Name of the element holding one option. */
	private static final String ENTRY_ELEMENT = "entry";

	/** Name of the elements holding the key and the value of an option. */
	private static final String STRING_ELEMENT = "string";

	/** Name of the element holding the name of a group or quality indicator. */
	private static final String NAME_ELEMENT = "name";

	/** Name of the element holding the groups of a quality indicator. */
	private static final String GROUPS_ELEMENT = "groups";

	/** Name of the element holding the payload of the version container. */
	private static final String PAYLOAD_ELEMENT = "payload";

	private AnalysisProfileXmlUtils() {
		// utility class
	}

	/** Returns the element of the analysis profile (the payload of the version container). */
	public static Element getProfileElement(Document document) {
		Element root = document.getDocumentElement();
		Element payload = XMLUtils.getNamedChild(root, PAYLOAD_ELEMENT);
		if (payload == null) {
			return root;
		}
		return payload;
	}

	/** Returns the quality indicator elements of the profile. */
	public static List<Element> getQualityIndicatorElements(Document document) {
		return XMLUtils.elementNodes(document.getElementsByTagName(QualityIndicator.class.getName()));
	}

	/** Returns the analysis group elements with the given name (in all quality indicators). */
	public static List<Element> getAnalysisGroupElements(Document document, String groupName) {
		List<Element> result = new ArrayList<>();
		for (Element group : XMLUtils.elementNodes(document.getElementsByTagName(AnalysisGroup.class.getName()))) {
			if (groupName.equals(XMLUtils.getNamedChildContent(group, NAME_ELEMENT))) {
				result.add(group);
			}
		}
		return result;
	}

	/** Returns the quality indicator element that contains the given element, or null. */
	public static Element getEnclosingQualityIndicator(Element element) {
		Node node = element.getParentNode();
		while (node != null) {
			if (node instanceof Element && QualityIndicator.class.getName().equals(((Element) node).getTagName())) {
				return (Element) node;
			}
			node = node.getParentNode();
		}
		return null;
	}

	/**
	 * Returns the analysis group with the given name in the given quality indicator; if there is none, it is
	 * created (without options).
	 */
	public static Element getOrCreateAnalysisGroup(Document document, Element qualityIndicator, String groupName) {
		Element groups = XMLUtils.getNamedChild(qualityIndicator, GROUPS_ELEMENT);
		if (groups == null) {
			groups = document.createElement(GROUPS_ELEMENT);
			qualityIndicator.appendChild(groups);
		}
		for (Element group : XMLUtils.getNamedChildren(groups, AnalysisGroup.class.getName())) {
			if (groupName.equals(XMLUtils.getNamedChildContent(group, NAME_ELEMENT))) {
				return group;
			}
		}
		Element group = document.createElement(AnalysisGroup.class.getName());
		group.appendChild(document.createElement(OPTIONS_ELEMENT));
		Element name = document.createElement(NAME_ELEMENT);
		name.setTextContent(groupName);
		group.appendChild(name);
		groups.appendChild(group);
		return group;
	}

	/** Returns the options element of the given element; it is created if missing. */
	public static Element getOrCreateOptionsElement(Document document, Element element) {
		Element options = XMLUtils.getNamedChild(element, OPTIONS_ELEMENT);
		if (options == null) {
			options = document.createElement(OPTIONS_ELEMENT);
			element.insertBefore(options, element.getFirstChild());
		}
		return options;
	}

	/** Returns the option entry with the given key in the options of the given element, or null. */
	public static Element getOptionEntry(Element element, String key) {
		Element options = XMLUtils.getNamedChild(element, OPTIONS_ELEMENT);
		if (options == null) {
			return null;
		}
		return getEntryElement(options, key);
	}

	/** Returns the entry with the given key in the given options element, or null. */
	public static Element getEntryElement(Element optionsElement, String key) {
		for (Element entry : XMLUtils.getNamedChildren(optionsElement, ENTRY_ELEMENT)) {
			if (key.equals(getEntryKey(entry))) {
				return entry;
			}
		}
		return null;
	}

	/** Returns the key of the given option entry. */
	public static String getEntryKey(Element entry) {
		List<Element> children = XMLUtils.elementNodes(entry.getChildNodes());
		if (children.isEmpty()) {
			return null;
		}
		return children.get(0).getTextContent();
	}

	/** Returns the value of the given option entry (null if it has none or a null value). */
	public static String getEntryValue(Element entry) {
		List<Element> children = XMLUtils.elementNodes(entry.getChildNodes());
		if (children.size() < 2 || !STRING_ELEMENT.equals(children.get(1).getTagName())) {
			return null;
		}
		return children.get(1).getTextContent();
	}

	/** Sets the key of the given option entry. */
	public static void setEntryKey(Element entry, String key) {
		List<Element> children = XMLUtils.elementNodes(entry.getChildNodes());
		children.get(0).setTextContent(key);
	}

	/** Sets the value of the given option entry (as string). */
	public static void setEntryValue(Document document, Element entry, String value) {
		List<Element> children = XMLUtils.elementNodes(entry.getChildNodes());
		if (children.size() >= 2 && STRING_ELEMENT.equals(children.get(1).getTagName())) {
			children.get(1).setTextContent(value);
			return;
		}
		Element valueElement = createStringElement(document, value);
		if (children.size() >= 2) {
			entry.replaceChild(valueElement, children.get(1));
		} else {
			entry.appendChild(valueElement);
		}
	}

	/**
	 * Adds an option with the given key and value to the options of the given element. An existing option with
	 * this key keeps its value.
	 */
	public static void addOptionIfAbsent(Document document, Element element, String key, String value) {
		Element options = getOrCreateOptionsElement(document, element);
		if (getEntryElement(options, key) != null) {
			return;
		}
		Element entry = document.createElement(ENTRY_ELEMENT);
		entry.appendChild(createStringElement(document, key));
		if (value == null) {
			entry.appendChild(document.createElement("null"));
		} else {
			entry.appendChild(createStringElement(document, value));
		}
		options.appendChild(entry);
	}

	/** Removes the given element from its parent. */
	public static void remove(Element element) {
		element.getParentNode().removeChild(element);
	}

	/** Creates a string element with the given text. */
	private static Element createStringElement(Document document, String text) {
		Element element = document.createElement(STRING_ELEMENT);
		element.setTextContent(text);
		return element;
	}
}
