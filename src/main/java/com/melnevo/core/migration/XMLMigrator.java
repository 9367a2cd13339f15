/*
 * Parses the old XML string into one DOM document, lets every given migration edit it in array
 * order, and prints it back; parse, I/O and print failures become a MigrationException.
 */
package com.melnevo.core.migration;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.TransformerException;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An {@link IXmlMigrator} that migrates an XML file by applying multiple migrations.
 */
public class XMLMigrator implements IXmlMigrator {

	private final IXmlMigration[] migrations;

	public XMLMigrator(IXmlMigration... migrations) {
		this.migrations = migrations;
	}

	@Override
	public String migrate(String oldXmlData) throws MigrationException {
		try {
			Document document = XMLUtils.parse(new InputSource(new StringReader(oldXmlData)));
			// Each migration sees the edits of those before it, so the order of the constructor
			// arguments is the order in which they are applied.
			for (IXmlMigration migration : migrations) {
				migration.migrate(document);
			}
			return XMLUtils.print(document);
		} catch (SAXException | IOException | TransformerException e) {
			throw new MigrationException("Migration failed: " + e.getMessage(), e);
		}
	}
}
