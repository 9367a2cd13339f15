package com.melnevo.index.migration;

import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migrates the option holding the (default) branch of a connector type, which had its own name per connector
 * type, to the common option "Default branch name".
 */
public class ProjectVersion7DefaultBranchMigration extends ConnectorMigrationBase {

	/** Name of the connector option holding the default branch. */
	private static final String DEFAULT_BRANCH_NAME_OPTION = "Default branch name";

	/** The name of the branch option of the connector type before the migration. */
	private final String oldOptionName;

	/** Constructor. */
	public ProjectVersion7DefaultBranchMigration(String connectorType, String oldOptionName) {
		super(connectorType);
		this.oldOptionName = oldOptionName;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document, Element connectorElement) {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		if (optionsElement == null) {
			return;
		}
		Element entry = getEntryElement(optionsElement, oldOptionName);
		if (entry == null || getEntryElement(optionsElement,
				DEFAULT_BRANCH_NAME_OPTION) != null) {
			return;
		}
		Element keyElement = (Element) entry.getElementsByTagName("string").item(0);
		keyElement.setTextContent(DEFAULT_BRANCH_NAME_OPTION);
	}
}
