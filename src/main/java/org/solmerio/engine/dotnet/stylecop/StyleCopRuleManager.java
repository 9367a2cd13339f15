package org.solmerio.engine.dotnet.stylecop;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.BundleContext;
import org.solmerio.engine.text.identifier.CompoundBreaker;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Utility that processes all StyleCop rule XML documents and extracts the
 * meta-data of known rules.
 */
public class StyleCopRuleManager {

	/** XML element name for a rule */
	public static final String RULE_ELEMENT = "Rule";

	/** XML element name for the description of a rule */
	private static final String DESCRIPTION_ELEMENT = "Description";

	/** XML attribute name for the CheckId of a rule */
	private static final String CHECK_ID_ATTRIBUTE = "CheckId";

	/** XML attribute name for the Name of a rule/group */
	public static final String NAME_ATTRIBUTE = "Name";

	/** Singleton instance */
	private static StyleCopRuleManager instance = null;

	/** Rule name map */
	private final Map<String, RuleDescription> rulesById = new HashMap<String, RuleDescription>();

	/** Read existing rule files */
	private StyleCopRuleManager() throws SolmeRioException {

		File rulesDirectory = BundleContext.getInstance().getResourceManager()
				.getResourceAsFile("StyleCopExecutor/rules");

		// Only files with the "xml" extension are read. When several files define the same rule
		// id, the file loaded last wins, so the listing order decides which description is kept.
		for (File ruleFile : rulesDirectory
				.listFiles(new FileExtensionFilter("xml"))) {
			loadRuleFile(ruleFile);
		}
	}

	/**
	 * Load a single rule file.
	 */
	private void loadRuleFile(File ruleFile) throws SolmeRioException {

		Document document;
		try {
			document = XMLUtils.parse(ruleFile);
		} catch (SAXException e) {
			throw new SolmeRioException("Could not load rule file: "
					+ e.getMessage(), e);
		} catch (IOException e) {
			throw new SolmeRioException("Could not load rule file: "
					+ e.getMessage(), e);
		}
		// The group is the Name attribute of the root element, and every rule in this file shares
		// it. If the attribute is absent, DOM returns an empty string.
		String group = document.getDocumentElement().getAttribute(
				NAME_ATTRIBUTE);
		for (Element ruleElement : XMLUtils.elementNodes(document
				.getElementsByTagName(RULE_ELEMENT))) {
			RuleDescription ruleDescription = new RuleDescription(ruleElement
					.getAttribute(CHECK_ID_ATTRIBUTE), ruleElement
					.getAttribute(NAME_ATTRIBUTE), group, XMLUtils
					.getNamedChildContent(ruleElement, DESCRIPTION_ELEMENT));
			// The map is keyed by CheckId, so a later rule with the same id replaces the earlier
			// one.
			rulesById.put(ruleDescription.getId(), ruleDescription);
		}
	}

	/** Return the instance, creating it if necessary */
	public synchronized static StyleCopRuleManager getInstance()
			throws SolmeRioException {
		// Creation runs under the class lock, so rule files are loaded at most once. If the
		// constructor throws, the instance stays null and the next call loads again.
		if (instance == null) {
			instance = new StyleCopRuleManager();
		}
		return instance;
	}

	/** Rule description */
	public static class RuleDescription implements Comparable<RuleDescription> {

		/** The Id */
		private final String id;

		/** The Name */
		private final String name;

		/** The group */
		private final String group;

		/** The Description */
		private final String description;

		/**
		 * Contstructor.
		 */
		private RuleDescription(String id, String name, String group,
				String description) {
			this.id = id;
			this.name = name;
			this.group = group;
			this.description = description;
		}

		/** Getter. */
		public String getId() {
			return id;
		}

		/** Getter. */
		public String getName() {
			return name;
		}

		/** Getter. */
		public String getGroup() {
			return group;
		}

		/** Getter. */
		public String getDescription() {
			return description;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(RuleDescription other) {
			// Ordering uses the id alone, which matches the map key. This gives getRules a stable
			// order.
			return id.compareTo(other.id);
		}

		/** Return a pretty version of the rule name. */
		public String getPrettyName() {
			StringBuilder result = new StringBuilder();
			// Only the first part is capitalized. Later parts are appended unchanged, each after
			// one space.
			for (String part : CompoundBreaker.breakCompound(name, false)) {
				if (result.length() == 0) {
					part = StringUtils.capitalize(part);
				} else {
					result.append(' ');
				}
				result.append(part);
			}
			return result.toString();
		}
	}

	/** Return list of all rules */
	public List<RuleDescription> getRules() {
		// The rules are sorted by id through compareTo, not by name or group.
		return CollectionUtils.sort(rulesById.values());
	}

}
