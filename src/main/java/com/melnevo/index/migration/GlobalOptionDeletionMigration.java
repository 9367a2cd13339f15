package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.index.migration.finding.AnalysisProfileXmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Removes a global option (an option of the profile itself) from an analysis profile. */
public class GlobalOptionDeletionMigration implements IXmlMigration {

	/** The name of the removed option. */
	private final String optionName;

	/** Constructor. */
	public GlobalOptionDeletionMigration(String optionName) {
		this.optionName = optionName;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) {
		Element entry = AnalysisProfileXmlUtils.getOptionEntry(AnalysisProfileXmlUtils.getProfileElement(document),
				optionName);
		if (entry != null) {
			AnalysisProfileXmlUtils.remove(entry);
		}
	}
}
