/*
 * Adds default AMDP text filters to the ABAP code connector's options during migration. migrate
 * only acts when the connector's options exist and its "Included file names" entry names at least
 * one ".abap" file. It then fills the "Text filter" entry with the joined default filters, but
 * only when that entry exists and is still empty.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import java.util.stream.Stream;

import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Set default AMDP text filters for the ABAP code connector.
 */
public class ProjectVersion10AbapAmdpDefaultTextFilters extends ConnectorMigrationBase {

	/**
	 * The entries come in pairs: a line starting with "##", then a regular expression. migrate
	 * joins them with newlines into one entry value.
	 */
	public static final String[] DEFAULT_AMDP_TEXT_FILTERS = new String[]{
			"## AMDP bodies, since these are not implemented in ABAP, but SQLScript.",
			"(?i)(?s)(?<=\\smethod [^ ]{1\\,30} BY DATABASE (FUNCTION|PROCEDURE) FOR [^.]{1\\,500}\\.).*?" +
					"(?=\\sendmethod\\s*\\.)",
			"## Additions to the method headers that are special to AMDPs",
			"(?i)(?s)(?<=\\smethod [^ ]{1\\,30}) BY DATABASE (FUNCTION|PROCEDURE) FOR [^.]{1\\,500}(?=\\.)" };

	public ProjectVersion10AbapAmdpDefaultTextFilters(String connectorType) {
		super(connectorType);
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		// If there are no options or no ABAP files, the connector is left untouched.
		if (optionsElement == null || !includesAbap(optionsElement)) {
			return;
		}
		Element textFilterElement = getEntryElement(optionsElement, "Text filter");
		// A non-empty filter is kept as the user set it, and a missing "Text filter" entry is not
		// created.
		if (textFilterElement != null && StringUtils.isEmpty(getEntryValue(textFilterElement))) {
			setEntryValue(textFilterElement, StringUtils.concat(DEFAULT_AMDP_TEXT_FILTERS, "\n"));
		}
	}

	private boolean includesAbap(Element optionsElement) {
		// Without an "Included file names" entry, the connector counts as not including ABAP.
		Element filenamesElement = getEntryElement(optionsElement, "Included file names");
		if (filenamesElement == null) {
			return false;
		}
		String filenames = getEntryValue(filenamesElement);
		return Stream.of(filenames.split("[,\\s\\n]+")).anyMatch(name -> name.endsWith(".abap"));
	}

}
