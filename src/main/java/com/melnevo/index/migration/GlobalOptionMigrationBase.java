package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.index.migration.finding.AnalysisProfileXmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migrates a global option of an analysis profile (an option of the profile itself): its name and value are
 * replaced by the results of {@link #transformOptionName()} and {@link #transformOptionValue(String)}. Profiles
 * without the option are left unchanged.
 */
public abstract class GlobalOptionMigrationBase implements IXmlMigration {

	/** The name of the migrated option. */
	private final String optionName;

	/** Constructor. */
	public GlobalOptionMigrationBase(String optionName) {
		this.optionName = optionName;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) {
		Element entry = AnalysisProfileXmlUtils.getOptionEntry(AnalysisProfileXmlUtils.getProfileElement(document),
				optionName);
		if (entry == null) {
			return;
		}
		String value = AnalysisProfileXmlUtils.getEntryValue(entry);
		AnalysisProfileXmlUtils.setEntryKey(entry, transformOptionName());
		if (value != null) {
			AnalysisProfileXmlUtils.setEntryValue(document, entry, transformOptionValue(value));
		}
	}

	/** Returns the new name of the option. */
	protected abstract String transformOptionName();

	/** Returns the new value of the option for its old value. */
	protected abstract String transformOptionValue(String textContent);
}
