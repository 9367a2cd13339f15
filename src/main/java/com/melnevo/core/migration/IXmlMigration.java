package com.melnevo.core.migration;

import org.w3c.dom.Document;

/**
 * Interface for XML migration.
 *
 */
public interface IXmlMigration {

	/**
	 * Migrates old XML to target version.
	 */
	public void migrate(Document root) throws MigrationException;
}
