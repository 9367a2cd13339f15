package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A utility class to handle finding moves to a new group within a project
 * configuration.
 */
public class FindingRelocation extends FindingReplacement {

	private final String newGroupQualityIndicator;
	private final Set<String> affectedLanguages;

	/**
	 * See
	 * {@link FindingRelocation#FindingRelocation(List, List, String, EnumSet)}.
	 */
	public FindingRelocation(String oldFindingName, String oldFindingGroup, String newFindingGroup,
							 String newGroupQualityIndicator, EnumSet<ELanguage> languages) {
		// The finding keeps its name and only moves from the old group to the new group.
		this(Arrays.asList(new FindingMigrationDescription(oldFindingName, oldFindingGroup)),
				Arrays.asList(new FindingMigrationDescription(oldFindingName, newFindingGroup)),
				newGroupQualityIndicator, languages);
	}

	/**
	 * Creates a new relocation. If {@code newGroupQualityIndicator} is null the
	 * quality indicator is not changed. The relocation is only applied if all
	 * languages configured in the project are among the given languages.
	 */
	public FindingRelocation(List<FindingMigrationDescription> oldFindings,
							 List<FindingMigrationDescription> newFindings, String newGroupQualityIndicator, EnumSet<ELanguage> languages) {
		super(oldFindings, newFindings);
		this.newGroupQualityIndicator = newGroupQualityIndicator;
		// Languages are stored by enum constant name so they can be compared with the names in the
		// XML.
		affectedLanguages = new HashSet<>(CollectionUtils.map(languages, language -> language.name()));
	}

	@Override
	public Pair<EFindingEnablement, Element> removeOld(Document document) throws MigrationException {
		// Check that this finding is only active for the languages listed in
		// the `affectedLanguages`
		Set<String> languages = Arrays
			.asList(document.getElementsByTagName("languages").item(0).getTextContent().split(",|\\n"))
			.stream()
			.map(String::trim)
			.filter(language -> language != null && !language.isEmpty())
			.collect(Collectors.toSet());
		// If the project uses any language outside affectedLanguages, the relocation is skipped
		// and the old finding is left unchanged, since super.removeOld is called only afterwards.
		if (!affectedLanguages.containsAll(languages)) {
			return null;
		}

		Pair<EFindingEnablement, Element> result = super.removeOld(document);
		// Null means the old finding was not present, and there is nothing to relocate.
		if (result == null) {
			return null;
		}

		// Update quality indicators.
		if (newGroupQualityIndicator != null) {
			NodeList indicators = document.getElementsByTagName(QualityIndicator.class.getName());
			for (int i = 0; i < indicators.getLength(); i++) {
				Element indicator = (Element) indicators.item(i);
				String name = XMLUtils.getNamedChildContent(indicator, "name");
				// If several indicators share the name, the last one wins. If none matches, the
				// element returned by the superclass stays.
				if (name.equals(newGroupQualityIndicator)) {
					result.setSecond(indicator);
				}
			}
		}
		return result;
	}

}
