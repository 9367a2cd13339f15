package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.IXmlMigration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Removes an option (or finding) from an analysis group of an analysis profile. */
public class OptionDeletion implements IXmlMigration {

	/** The name of the option. */
	private final String optionName;

	/** The name of the analysis group. */
	private final String groupName;

	/** Constructor. */
	public OptionDeletion(String optionName, String groupName) {
		this.optionName = optionName;
		this.groupName = groupName;
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) {
		for (Element group : AnalysisProfileXmlUtils.getAnalysisGroupElements(document, groupName)) {
			Element entry = AnalysisProfileXmlUtils.getOptionEntry(group, optionName);
			if (entry != null) {
				AnalysisProfileXmlUtils.remove(entry);
			}
		}
	}
}
