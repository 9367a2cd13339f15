package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Replaces findings in an analysis profile by other findings (renaming, moving to another analysis group,
 * splitting or merging findings): the old findings are removed and the new findings are added with the enablement
 * of the (first found) old finding. A new analysis group is created in the quality indicator of the old finding if
 * needed. If none of the old findings is configured, nothing is added. Option replacements given with the finding
 * are applied afterwards.
 */
public class FindingReplacement implements IXmlMigration {

	/** The findings to remove. */
	private final List<FindingMigrationDescription> oldFindings;

	/** The findings to add. */
	private final List<FindingMigrationDescription> newFindings;

	/** Replacements of the options of the finding. */
	private final List<OptionReplacement> optionReplacements;

	/** Replaces one finding by another (with the given replacements of its options). */
	public FindingReplacement(String oldFindingName, String oldGroupName, String newFindingName, String newGroupName,
			OptionReplacement... optionReplacements) {
		this(Arrays.asList(new FindingMigrationDescription(oldFindingName, oldGroupName)),
				Arrays.asList(new FindingMigrationDescription(newFindingName, newGroupName)), optionReplacements);
	}

	/** Replaces the old findings by the new findings. */
	public FindingReplacement(List<FindingMigrationDescription> oldFindings,
			List<FindingMigrationDescription> newFindings) {
		this(oldFindings, newFindings, new OptionReplacement[0]);
	}

	/** Constructor. */
	private FindingReplacement(List<FindingMigrationDescription> oldFindings,
			List<FindingMigrationDescription> newFindings, OptionReplacement[] optionReplacements) {
		this.oldFindings = oldFindings;
		this.newFindings = newFindings;
		this.optionReplacements = Arrays.asList(optionReplacements);
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		Pair<EFindingEnablement, Element> removed = removeOld(document);
		if (removed != null) {
			addNew(document, removed.getFirst(), removed.getSecond());
		}
		for (OptionReplacement optionReplacement : optionReplacements) {
			optionReplacement.migrate(document);
		}
	}

	/**
	 * Removes the old findings from the profile. Returns the enablement of the first old finding found together
	 * with the quality indicator element in which new analysis groups are created, or <code>null</code> if none of
	 * the old findings is configured.
	 */
	public Pair<EFindingEnablement, Element> removeOld(Document document) throws MigrationException {
		Pair<EFindingEnablement, Element> result = null;
		for (FindingMigrationDescription oldFinding : oldFindings) {
			for (Element group : AnalysisProfileXmlUtils.getAnalysisGroupElements(document,
					oldFinding.getGroupName())) {
				Element entry = AnalysisProfileXmlUtils.getOptionEntry(group, oldFinding.getFindingName());
				if (entry == null) {
					continue;
				}
				if (result == null) {
					result = new Pair<>(parseEnablement(AnalysisProfileXmlUtils.getEntryValue(entry), oldFinding),
							AnalysisProfileXmlUtils.getEnclosingQualityIndicator(group));
				}
				AnalysisProfileXmlUtils.remove(entry);
			}
		}
		return result;
	}

	/** Parses the enablement of a finding. */
	private static EFindingEnablement parseEnablement(String value, FindingMigrationDescription finding)
			throws MigrationException {
		EFindingEnablement enablement = null;
		if (value != null) {
			enablement = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, value.trim());
		}
		if (enablement == null) {
			throw new MigrationException("Invalid enablement '" + value + "' of finding " + finding);
		}
		return enablement;
	}

	/**
	 * Adds the new findings with the given enablement. A new finding is added to the existing analysis group of its
	 * name; if there is none, the group is created in the given quality indicator.
	 */
	private void addNew(Document document, EFindingEnablement enablement, Element qualityIndicator)
			throws MigrationException {
		for (FindingMigrationDescription newFinding : newFindings) {
			List<Element> groups = AnalysisProfileXmlUtils.getAnalysisGroupElements(document,
					newFinding.getGroupName());
			Element group;
			if (!groups.isEmpty()) {
				group = groups.get(0);
			} else if (qualityIndicator != null) {
				group = AnalysisProfileXmlUtils.getOrCreateAnalysisGroup(document, qualityIndicator,
						newFinding.getGroupName());
			} else {
				throw new MigrationException("No quality indicator for the new analysis group of finding " + newFinding);
			}
			AnalysisProfileXmlUtils.addOptionIfAbsent(document, group, newFinding.getFindingName(),
					enablement.name());
		}
	}
}
