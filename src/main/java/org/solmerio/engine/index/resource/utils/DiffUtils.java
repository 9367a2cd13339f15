package org.solmerio.engine.index.resource.utils;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.equals.IEquator;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/** Utilities for diffing the tokens of elements. */
public class DiffUtils {

	/** The maximal size of a delta considered in this class. */
	private static final int MAX_DELTA_SIZE = 10000;

	/**
	 * Tries to assess whether a region (at a given offset and of given length) in the
	 * new version of a file changed compared to the old version. All tokens are
	 * considered.
	 * <p>
	 * This metric is not exact, as it uses an almost-diff algorithm. It will yield
	 * false-positive to some degree.
	 * 
	 * @param newRegion
	 *            the region in the new file. If this overlaps regions that have not
	 *            changed, this is detected, too.
	 * @param oldElement
	 *            the old version of the file. Note that this is not the new file's
	 *            parent.
	 * @param newElement
	 *            the new version of the file
	 * @return whether the region in the new file corresponds changed significantly
	 *         compared to the old file. False positives are possible,
	 *         but no false negatives. I.e. a return of {@code false} means that the
	 *         region did definitely not change significantly, a return value of
	 *         {@code true} means that it most likely changed significantly.
	 */
	public static boolean isChanged(TextRegionLocation newRegion, TokenElementInfo oldElement,
			TokenElementInfo newElement) {
		// A null filter makes every token count.
		return isChanged(newRegion, oldElement, newElement, null);
	}

	/**
	 * Tries to assess whether a region (at a given offset and of given length) in the
	 * new version of a file changed compared to the old version. Only tokens matching a
	 * non-null {@code tokenFilter} are considered.
	 * <p>
	 * This metric is not exact, as it uses an almost-diff algorithm. It will yield
	 * false-positive to some degree.
	 * 
	 * @param newRegion
	 *            the region in the new file. If this overlaps regions that have not
	 *            changed, this is detected, too.
	 * @param oldElement
	 *            the old version of the file. Note that this is not the new file's
	 *            parent.
	 * @param newElement
	 *            the new version of the file
	 * @param tokenFilter
	 *            If non-{@code null}, only tokens accepted by the filter.
	 * @return whether the region in the new file corresponds changed significantly
	 *         compared to the old file (with respect to the token filter). False
	 *         positives are possible, but no false negatives. I.e. a return of
	 *         {@code false} means that the region did definitely not change
	 *         significantly, a return value of {@code true} means that it most likely
	 *         changed significantly.
	 */
	public static boolean isChanged(TextRegionLocation newRegion, TokenElementInfo oldElement,
			TokenElementInfo newElement, Predicate<IToken> tokenFilter) {

		CCSMAssert.isTrue(oldElement.getLanguage() == newElement.getLanguage(),
				"Language may not have changed!");
		// The raw end offset is inclusive (see isContained), so it must be strictly below the text
		// length.
		CCSMAssert.isTrue(newElement.getText().length() > newRegion.getRawEndOffset(),
				"Region must be within file!");

		List<IToken> oldTokens = determineTokens(oldElement, tokenFilter);
		List<IToken> newTokens = determineTokens(newElement, tokenFilter);

		// Tokens match by text alone, so a token that only moved to another offset counts as
		// unchanged.
		Diff.Delta<IToken> delta = Diff.computeDelta(oldTokens, newTokens, MAX_DELTA_SIZE, new IEquator<IToken>() {

			@Override
			public boolean equals(IToken token1, IToken token2) {
				return token1.getText().equals(token2.getText());
			}
		});

		// A delta that reaches the cap may be incomplete, so it is reported as changed without
		// inspecting positions. This keeps the promise of no false negatives.
		if (delta.getSize() >= MAX_DELTA_SIZE) {
			return true;
		}

		return deltaAffectsNewRegion(delta, newRegion, newTokens);
	}

	/** Returns whether the given delta affects the new region. */
	private static boolean deltaAffectsNewRegion(Diff.Delta<IToken> delta,
			TextRegionLocation newRegion, List<IToken> newTokens) {
		// A positive position p marks new token p-1 as inserted; a negative one marks old token
		// -p-1 as deleted. The two indexes track the aligned unchanged tokens between changes.
		int oldIndex = 0;
		int newIndex = 0;
		for (int i = 0; i < delta.getSize(); i++) {
			int position = delta.getPosition(i);
			if (position > 0) {
				position--;
				// The tokens skipped since the last change are unchanged pairs, so the old index
				// advances by the same count.
				oldIndex += position - newIndex;
				newIndex = position + 1;
				if (isContained(newRegion, newTokens.get(position).getOffset())) {
					return true;
				}
			} else {
				// For example, position -3 refers to old token 2.
				position = -position - 1;
				newIndex += position - oldIndex;
				oldIndex = position + 1;

				// insertions do not affect the new file but they could have moved it
				// (additional indentation etc.). We use half of the offset difference
				// of the surrounding elements as offset here.
				if (newIndex < newTokens.size()) {
					int offset = newTokens.get(newIndex).getOffset();
					if (newIndex > 0) {
						// For example, a next token at offset 40 and a previous token ending at 30
						// give 35.
						offset = (offset + newTokens.get(newIndex - 1).getEndOffset()) / 2;
					}
					if (isContained(newRegion, offset)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/** Returns whether the given offset is contained within the region. */
	private static boolean isContained(TextRegionLocation region, int offset) {
		// Both region ends are inclusive.
		return region.getRawStartOffset() <= offset && offset <= region.getRawEndOffset();
	}

	/**
	 * Returns the tokens of an element. This accounts for the given tokenFilter (if
	 * {@code null} all tokens are considered).
	 */
	private static List<IToken> determineTokens(TokenElementInfo element, Predicate<IToken> tokenFilter) {
		// The text is scanned again on each call; nothing is cached.
		List<IToken> tokens = ScannerUtils.getTokens(element.getText(), element.getLanguage());
		if (tokenFilter != null) {
			tokens = PredicateUtils.obtainContained(tokens, tokenFilter);
		}
		return tokens;
	}
}
