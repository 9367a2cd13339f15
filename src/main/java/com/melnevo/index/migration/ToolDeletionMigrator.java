package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.XMLMigrator;
import com.melnevo.index.migration.finding.AnalysisProfileXmlUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Removes an analysis tool from an analysis profile: the tool is removed from the profile's tools and the analysis
 * groups of the tool are removed from all quality indicators.
 */
public class ToolDeletionMigrator implements IXmlMigrator {

	/** Name of the element listing the tools of the profile. */
	private static final String TOOLS_ELEMENT = "tools";

	/** The name of the tool (its enum constant name). */
	private final String toolName;

	/** The names of the analysis groups of the tool. */
	private final List<String> groupNames;

	/** Constructor. */
	public ToolDeletionMigrator(String toolName, List<String> groupNames) {
		this.toolName = toolName;
		this.groupNames = groupNames;
	}

	/** {@inheritDoc} */
	@Override
	public String migrate(String oldXmlData) throws MigrationException {
		return new XMLMigrator(document -> {
			removeTool(document, toolName);
			removeAnalysisGroups(document, groupNames);
		}).migrate(oldXmlData);
	}

	/** Removes the analysis groups with the given names from all quality indicators of the profile. */
	public static String removeAnalysisGroups(String xml, String... groupNames) throws MigrationException {
		return new XMLMigrator(document -> removeAnalysisGroups(document, Arrays.asList(groupNames))).migrate(xml);
	}

	/** Removes the analysis groups with the given names. */
	private static void removeAnalysisGroups(Document document, List<String> groupNames) {
		for (String groupName : groupNames) {
			for (Element group : AnalysisProfileXmlUtils.getAnalysisGroupElements(document, groupName)) {
				AnalysisProfileXmlUtils.remove(group);
			}
		}
	}

	/** Removes the tool from the (comma separated) tools of the profile. */
	private static void removeTool(Document document, String toolName) {
		Element tools = XMLUtils.getNamedChild(AnalysisProfileXmlUtils.getProfileElement(document), TOOLS_ELEMENT);
		if (tools == null) {
			return;
		}
		String remainingTools = Arrays.stream(tools.getTextContent().split("[,\\n]")).map(String::trim)
				.filter(tool -> !tool.isEmpty() && !tool.equals(toolName)).collect(Collectors.joining(","));
		tools.setTextContent(remainingTools);
	}
}
