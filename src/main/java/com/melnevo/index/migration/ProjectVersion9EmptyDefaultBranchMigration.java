package com.melnevo.index.migration;

import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The default branch name of a connector without branch analysis became empty by default (the connector then
 * uses its implicit branch). For connectors of the type whose branch analysis is not enabled, the stored default
 * branch name is therefore set to the empty string.
 */
public class ProjectVersion9EmptyDefaultBranchMigration extends ConnectorMigrationBase {

	/** Name of the connector option holding the default branch. */
	private static final String DEFAULT_BRANCH_NAME_OPTION = "Default branch name";

	/** Name of the connector option enabling branch analysis. */
	private static final String ENABLE_BRANCH_ANALYSIS_OPTION = "Enable branch analysis";

	/** Constructor. */
	public ProjectVersion9EmptyDefaultBranchMigration(String connectorType) {
		super(connectorType);
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document, Element connectorElement) {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		if (optionsElement == null) {
			return;
		}
		Element branchingEntry = getEntryElement(optionsElement,
				ENABLE_BRANCH_ANALYSIS_OPTION);
		if (branchingEntry != null && Boolean.parseBoolean(getEntryValue(branchingEntry))) {
			return;
		}
		Element defaultBranchEntry = getEntryElement(optionsElement,
				DEFAULT_BRANCH_NAME_OPTION);
		if (defaultBranchEntry != null) {
			setEntryValue(defaultBranchEntry, "");
		}
	}
}
