/*
 * Reports string literals of the current file whose value occurs at least threshold times across
 * the files that StringLiteralExtractorPhase processed. The phase result maps a uniform path to
 * that file's literals, and the inverted result maps a literal value to every literal with that
 * value. Each qualifying occurrence in the current file gets its own finding, with the other
 * occurrences attached as sibling locations. A value used five times within one file therefore
 * produces five findings there.
 */
package eu.galriro.check.general;

import eu.galriro.check.CheckTextRegionLocation;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.StringLiteralExtractorPhase.StringLiteral;

import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Uses the {@link StringLiteralExtractorPhase} to find
 * {@link StringLiteral StringLiterals} that share the same value and reports
 * them all together.
 */
@Check(name = "Redundant string literals", description = "Redundant string literals should be extracted to a constant if they are expected to change consistently. Even if they are not expected to change, using a constant can help prevent typos when using at another location.", groupName = "Redundant Literals", categoryName = "Code Duplication", defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.CPP }, phases = StringLiteralExtractorPhase.class)
public class RedundantStringLiteralCheck extends CheckImplementationBase {

	// The count includes the literal being checked, because the sibling list comes from the value
	// lookup; with the default 5, a value must appear five times in total.
	@CheckOption(name = "Redundant string literals: reporting threshold", description = "Minimal number of occurrences for which a redundant literal is reported.")
	public int threshold = 5;

	// Length is measured on the value without its quotation marks, so "abc" has length 3 and is
	// skipped under the default of 4.
	@CheckOption(name = "Redundant string literals: minimal length", description = "Minimal length of literals that are reported.")
	public int minLength = 4;

	/** {@inheritDoc} */
	@Override
	public void execute() {
		Function<String, List<StringLiteral>> uniformPathToLiterals = context
				.accessPhaseResult(StringLiteralExtractorPhase.class);
		Function<String, List<StringLiteral>> literalToSiblingLiterals = context
				.accessPhaseInvertedResult(StringLiteralExtractorPhase.class);

		for (StringLiteral currentLiteral : uniformPathToLiterals.apply(context.getUniformPath())) {
			if (currentLiteral.getValue().length() < minLength) {
				continue;
			}

			List<StringLiteral> siblingLiterals = literalToSiblingLiterals.apply(currentLiteral.getValue());
			if (siblingLiterals.size() >= threshold) {
				// The value is escaped for HTML tags and then for markdown symbols before it goes
				// into the message, while the reported count is the full list size.
				String message = "Redundant literal `" + MarkupUtils
						.escapeMarkdownRelevantSymbols(MarkupUtils.escapeHtmlTags(currentLiteral.getValue()))
						+ "` occurs " + siblingLiterals.size() + " times";

				CheckTextRegionLocation mainLocation = currentLiteral.getLiteralLocation();
				// The filter uses StringLiteral equality (value and location), so only the current
				// occurrence is removed; with 5 occurrences, 4 sibling locations remain.
				List<CheckTextRegionLocation> otherSiblingLocations = CollectionUtils.filterAndMap(siblingLiterals,
						literal -> !currentLiteral.equals(literal), StringLiteral::getLiteralLocation);

				context.createFindingForSiblings(message, mainLocation, otherSiblingLocations);
			}

		}

	}
}
