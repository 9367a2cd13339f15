package com.melnevo.core.migration;

/**
 * Interface for enums that provode XML migration.
 *
 */
public interface IXmlFileVersion<T> {

	/**
	 * Migrates old XML to target version.
	 */
	public String migrate(String xmlData) throws MigrationException;
}
