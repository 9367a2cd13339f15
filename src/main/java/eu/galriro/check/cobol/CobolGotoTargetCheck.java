package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.OptionalInt;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Check for nontrivial GO TO statements. This check ensures that if a section contains a GO TO
 * statement with a target within the same section, the target is the last paragraph in this section.
 * Allowed are GO TO statements where
 * <ul>
 * <li>the target is not in the same section of the GO TO</li>
 * <li>the target is the last paragraph of the section</li>
 * </ul>
 */
@Check(name = "GO TO not targeting final paragraph of section",
languages = { ELanguage.COBOL }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, description = "GO TO statements should target only the final paragraph of a section.")
public class CobolGotoTargetCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Token indices here and entity start indices below must come from the same FILTERED view
		// to be comparable.
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);
		// find all goto statements "goto x"
		List<Integer> gotoIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.GO, ETokenType.TO, ETokenType.IDENTIFIER);
		// Skips the entity queries when there is nothing to check.
		if(gotoIndices.isEmpty()) {
			return;
		}

		// remember all section starts and paragraphs with their name
		PairList<Integer, String> paragraphs = getParagraphs(context.getRootEntity(ECodeViewOption.FILTERED));
		// Paragraph and section positions are start token indices, so they can be ordered against
		// goto positions.
		List<Integer> sectionIndices = getSectionIndices(context.getRootEntity(ECodeViewOption.FILTERED));

		// for each goto
		for(int gotoIndex : gotoIndices) {
			// determine goto target name
			String gotoLabelName = tokens.get(gotoIndex + 2).getText().toLowerCase();

			// determine boundaries for this section
			OptionalInt nextSectionStartIndex = getNextSectionIndex(gotoIndex, sectionIndices);
			// A missing lower or upper boundary means the section is open at that end, so the file
			// start or end is used instead.
			OptionalInt previousSectionStartIndex = getPreviousSectionIndex(gotoIndex, sectionIndices);

			// get all remembered paragraphs that are in this section (between given boundaries)
			PairList<Integer, String> paragraphsInSection = getEntriesBetween(previousSectionStartIndex, nextSectionStartIndex, paragraphs);
			// With no paragraphs in the range there is no last paragraph to compare against, so
			// the goto is skipped.
			if(paragraphsInSection.isEmpty()) {
				continue;
			}

			// Assumes select returns paragraphs in source order, so the last entry is the final
			// paragraph of the section.
			String lastParagraphLabel = CollectionUtils.getLast(paragraphsInSection.extractSecondList());

			// if target is in the same section but not in last place, create finding
			if(paragraphsInSection.extractSecondList().contains(gotoLabelName) && !lastParagraphLabel.equals(gotoLabelName)) {
				// Target names were lowercased but paragraph names are compared as returned, so a
				// match relies on getName giving lowercase text. The finding spans from GO to the
				// target identifier.
				createFinding("GO TO does not target last paragraph \"" + lastParagraphLabel + "\" of current section", tokens.get(gotoIndex), tokens.get(gotoIndex + 2));
			}
		}
	}

	/**
	 * Collects a subset of paragraphs between the given section start indices
	 *
	 * @param previousSectionStartIndex:
	 *            Start index of the previous section or empty if this goto is in the first section of the file
	 * @param nextSectionStartIndex:
	 *            Start index of the next section or empty if this goto is in the last section of the file
	 * @return A list of all paragraph indices and their names that are after the previous section and before the next section.
	 */
	private static PairList<Integer, String> getEntriesBetween(OptionalInt previousSectionStartIndex, OptionalInt nextSectionStartIndex, PairList<Integer, String> paragraphs) {
		// Both bounds are strict, e.g. with sections at 100 and 250 only paragraphs starting at
		// 101 to 249 are kept.
		return paragraphs.stream()
				.filter(pair -> (!previousSectionStartIndex.isPresent() || previousSectionStartIndex.getAsInt() < pair.getFirst())
						&& (!nextSectionStartIndex.isPresent() || pair.getFirst() < nextSectionStartIndex.getAsInt()))
				.collect(PairList.toPairList());
	}

	/**
	 * @return An OptionalInt containing the next section start index after index in sectionIndices or empty if there is none.
	 */
	private static OptionalInt getNextSectionIndex(int index, List<Integer> sectionIndices) {
		// A section starting exactly at index is excluded by the strict test on both sides; gotos
		// never start a section, so this does no harm.
		return sectionIndices.stream().mapToInt(Integer::intValue).filter(i -> i > index).min();
	}

	/**
	 * @return An OptionalInt containing the previous section start index before index in sectionIndices or empty if there is none.
	 */
	private static OptionalInt getPreviousSectionIndex(int index, List<Integer> sectionIndices) {
		return sectionIndices.stream().mapToInt(Integer::intValue).filter(i -> i < index).max();
	}

	/**
	 * @return A list of indices of section starts from an entity tree.
	 */
	private List<Integer> getSectionIndices(ShallowEntity rootEntity) throws CheckException {
		// sections are entities of type EShallowEntityType.METHOD with subtype "section"
		List<ShallowEntity> sectionEntities = select(rootEntity, "//*[type('" + EShallowEntityType.METHOD + "') and subtype('" + "section" + "')]");
		// Section starts keep the order returned by select; the min/max lookups do not depend on
		// it.
		return CollectionUtils.map(sectionEntities, ShallowEntity::getStartTokenIndex);
	}

	/**
	 * @return A PairList of start token indices and paragraph names for the given entity tree.
	 */
	private PairList<Integer, String> getParagraphs(ShallowEntity rootEntity) throws CheckException {
		PairList<Integer, String> paragraphIndices = new PairList<>();
		List<ShallowEntity> paragraphEntities = select(rootEntity, "//*[type('" + EShallowEntityType.STATEMENT + "') and subtype('" + "paragraph" + "')]");
		for(ShallowEntity paragraph : paragraphEntities) {
			// Duplicate paragraph names are kept as separate entries.
			paragraphIndices.add(paragraph.getStartTokenIndex(), paragraph.getName());
		}
		return paragraphIndices;
	}

}
