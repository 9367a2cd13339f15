package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migration of connectors of the former type "Git Remote" (project configuration version 4), which are afterwards
 * renamed to "Git". The options of that connector type are no longer known, so a project configuration that still
 * contains such a connector is refused with a {@link MigrationException}; configurations without one pass unchanged.
 */
public class ProjectVersion4GitConnectorMigration extends ConnectorMigrationBase {

	/** Constructor. */
	public ProjectVersion4GitConnectorMigration() {
		super("Git Remote");
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		throw new MigrationException("Cannot migrate to project configuration version 4: the options of the former"
				+ " 'Git Remote' connector are not known to this version of Melnevo. Please migrate the project with"
				+ " the Melnevo release that introduced this version first, or recreate the connector as a Git connector.");
	}
}
