package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renames an option of an analysis group in an analysis profile and/or moves it to another analysis group, keeping
 * its value. If the option is not configured, nothing changes. A new analysis group is created in the quality
 * indicator of the old group if needed.
 */
public class OptionReplacement implements IXmlMigration {

	/** The old option. */
	private final FindingMigrationDescription oldOption;

	/** The new option. */
	private final FindingMigrationDescription newOption;

	/** Constructor. */
	public OptionReplacement(String oldOptionName, String oldGroupName, String newOptionName, String newGroupName) {
		oldOption = new FindingMigrationDescription(oldOptionName, oldGroupName);
		newOption = new FindingMigrationDescription(newOptionName, newGroupName);
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		for (Element oldGroup : AnalysisProfileXmlUtils.getAnalysisGroupElements(document,
				oldOption.getGroupName())) {
			Element entry = AnalysisProfileXmlUtils.getOptionEntry(oldGroup, oldOption.getFindingName());
			if (entry == null) {
				continue;
			}
			String value = AnalysisProfileXmlUtils.getEntryValue(entry);
			AnalysisProfileXmlUtils.remove(entry);

			Element newGroup = oldGroup;
			if (!oldOption.getGroupName().equals(newOption.getGroupName())) {
				List<Element> groups = AnalysisProfileXmlUtils.getAnalysisGroupElements(document,
						newOption.getGroupName());
				Element qualityIndicator = AnalysisProfileXmlUtils.getEnclosingQualityIndicator(oldGroup);
				newGroup = null;
				for (Element group : groups) {
					if (AnalysisProfileXmlUtils.getEnclosingQualityIndicator(group) == qualityIndicator) {
						newGroup = group;
						break;
					}
				}
				if (newGroup == null) {
					if (qualityIndicator == null) {
						throw new MigrationException("No quality indicator for the new analysis group of " + newOption);
					}
					newGroup = AnalysisProfileXmlUtils.getOrCreateAnalysisGroup(document, qualityIndicator,
							newOption.getGroupName());
				}
			}
			AnalysisProfileXmlUtils.addOptionIfAbsent(document, newGroup, newOption.getFindingName(), value);
		}
	}
}
