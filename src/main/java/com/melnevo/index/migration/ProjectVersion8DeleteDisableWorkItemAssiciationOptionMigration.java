package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.index.migration.finding.AnalysisProfileXmlUtils;

import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Removes the connector option that disabled the association of work items (tasks) with the uploaded partition,
 * which no longer exists, from all connectors.
 */
public class ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration implements IXmlMigration {

	/** Matches the name of the removed option. */
	private static final Pattern OPTION_NAME_PATTERN = Pattern
			.compile("(?i)disable\\s+(work\\s*item|task)\\s+association.*");

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) {
		for (Element connector : XMLUtils
				.elementNodes(document.getElementsByTagName(ConnectorConfiguration.class.getName()))) {
			Element options = XMLUtils.getNamedChild(connector, "options");
			if (options == null) {
				continue;
			}
			for (Element entry : XMLUtils.getNamedChildren(options, "entry")) {
				String name = AnalysisProfileXmlUtils.getEntryKey(entry);
				if (name != null && OPTION_NAME_PATTERN.matcher(name.trim()).matches()) {
					AnalysisProfileXmlUtils.remove(entry);
				}
			}
		}
	}
}
