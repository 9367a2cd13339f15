package com.melnevo.index.report.findbugs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides the short descriptions of FindBugs bug patterns. They are read from the FindBugs
 * message file ({@value #MESSAGES_RESOURCE}, the <code>messages.xml</code> format of the FindBugs
 * distribution with <code>BugPattern type="..."</code> elements holding a
 * <code>ShortDescription</code>) on the class path. Bug types without a description are described
 * by their type.
 */
public class FindbugsMessageManager {

	/** Class path resource holding the FindBugs messages. */
	private static final String MESSAGES_RESOURCE = "findbugs/messages.xml";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance. */
	private static FindbugsMessageManager instance;

	/** Short descriptions by bug pattern type. */
	private final Map<String, String> shortDescriptions = new HashMap<>();

	/** Constructor. Reads the message file if present. */
	private FindbugsMessageManager() {
		try (InputStream in = FindbugsMessageManager.class.getClassLoader().getResourceAsStream(MESSAGES_RESOURCE)) {
			if (in == null) {
				LOGGER.debug("No FindBugs messages found at " + MESSAGES_RESOURCE + "; bug types are used as descriptions");
				return;
			}
			Document document = XMLUtils.parse(XMLUtils.toInputSource(new String(in.readAllBytes(),
					StandardCharsets.UTF_8)));
			NodeList patterns = document.getElementsByTagName("BugPattern");
			for (int i = 0; i < patterns.getLength(); i++) {
				Element pattern = (Element) patterns.item(i);
				NodeList descriptions = pattern.getElementsByTagName("ShortDescription");
				if (descriptions.getLength() > 0) {
					shortDescriptions.put(pattern.getAttribute("type"), descriptions.item(0).getTextContent().trim());
				}
			}
		} catch (IOException | SAXException e) {
			LOGGER.error("Could not read FindBugs messages from " + MESSAGES_RESOURCE + ": " + e.getMessage(), e);
		}
	}

	/** Returns the singleton instance. */
	public static synchronized FindbugsMessageManager getInstance() {
		if (instance == null) {
			instance = new FindbugsMessageManager();
		}
		return instance;
	}

	/**
	 * Returns the short description of the given bug pattern type, or the type itself if no
	 * description is known.
	 */
	public String getShortDescription(String bugType) {
		String description = shortDescriptions.get(bugType);
		if (StringUtils.isEmpty(description)) {
			return bugType;
		}
		return description;
	}
}
