package com.melnevo.index.upload.parasoft;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the rules listed in a Parasoft C/C++test XML report (<code>ResultsSession</code>): the <code>Rule</code>
 * elements with the attributes <code>id</code>, <code>desc</code>, <code>cat</code> and <code>sev</code>.
 */
public class ParasoftCppTestRuleParser {

	/** Returns the rules of the given report by their id. */
	public Map<String, ParasoftCppTestRule> parse(String report) throws SAXException, IOException {
		Document document = XMLUtils.parse(XMLUtils.toInputSource(report));
		Map<String, ParasoftCppTestRule> rules = new LinkedHashMap<>();
		for (Element rule : XMLUtils.elementNodes(document.getElementsByTagName("Rule"))) {
			String id = rule.getAttribute("id");
			if (StringUtils.isEmpty(id)) {
				continue;
			}
			String description = rule.getAttribute("desc");
			if (StringUtils.isEmpty(description)) {
				description = id;
			}
			String category = rule.getAttribute("cat");
			rules.put(id, new ParasoftCppTestRule(id, description, StringUtils.isEmpty(category) ? null : category,
					parseSeverity(rule.getAttribute("sev"))));
		}
		return rules;
	}

	/** Parses the severity attribute; returns <code>null</code> if it is missing or no number. */
	private static Integer parseSeverity(String severity) {
		try {
			return Integer.valueOf(severity.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
