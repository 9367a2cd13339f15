package com.melnevo.core.migration;

/**
 * Interface for XML migration.
 *
 */
public interface IXmlMigrator {

	/**
	 * Migrates old XML to target version.
	 *
	 * @param oldXmlData the old XML data.
	 * @return If a newer version of the {@link MelnevoVersionContainer} xml is created.
	 * Or <code>null</code> if the XML data cannot be migrated.
	 */
	public String migrate(String oldXmlData) throws MigrationException;
}
