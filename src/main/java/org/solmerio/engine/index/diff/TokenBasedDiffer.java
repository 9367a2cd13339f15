package org.solmerio.engine.index.diff;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.DifferBase;
import org.solmerio.lib.commons.diff.TextChunk;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implements a {@link IDiffer} that performs a token based differencing of element texts.
 */
public class TokenBasedDiffer extends DifferBase<TokenElementInfo> {

	/**
	 * Set of {@link ETokenType.ETokenClass} which can be compared case insensitive. Other types are treated case
	 * sensitive.
	 */
	private static final Set<ETokenType.ETokenClass> CASE_INSENSITIVE_TOKEN_CLASSES = EnumSet.of(
			ETokenClass.KEYWORD, ETokenClass.IDENTIFIER);

	/**
	 * Flag indicating if case should be respected when comparing string segments contained in the same token category
	 * {@see TokenElementInfo}. If <code>true</code>, "case" matters, otherwise it doesn't.
	 */
	private final boolean isCaseSensitive;

	/** Ctor. */
	public TokenBasedDiffer(boolean isCaseSensitive) {
		// The flag only affects keywords and identifiers; literals and comments are always
		// compared with their case.
		this.isCaseSensitive = isCaseSensitive;
	}

	/** {@inheritDoc} */
	@Override
	protected List<TextChunk> getChunks(TokenElementInfo elementInfo, boolean isLeft) {
		List<TextChunk> chunks = new ArrayList<>();

		// The element is scanned in its own language, so every non-comment token becomes exactly
		// one chunk.
		for (IToken token : ScannerUtils.getTokens(elementInfo.getText(), elementInfo.getLanguage())) {

			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				// Comment tokens are scanned again as plain text, so a change inside a comment
				// yields smaller differing chunks rather than the whole comment.
				insertTokenFragments(token, chunks);
			} else {
				// Zero bases, because these token offsets and lines are already relative to the
				// element text.
				insertToken(token, chunks, 0, 0);
			}
		}

		return chunks;
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementText(TokenElementInfo element) {
		return element.getText();
	}

	/**
	 * Merges runs of consecutive change lines of the given description into line regions, keeping its change
	 * regions.
	 */
	protected DiffDescription postProcessDiffDescription(DiffDescription diffDescription) {

		DiffDescription mergedDescription = new DiffDescription(getDiffName());
		List<Integer> leftChangeLines = diffDescription.getLeftChangeLines();
		List<Integer> rightChangeLines = diffDescription.getRightChangeLines();

		// If either side has no change lines, the input is returned unchanged.
		if ((leftChangeLines.size() == 0) || (rightChangeLines.size() == 0)) {
			return diffDescription;
		}

		/**
		 * Index used to show the start beginning from where the "chunks" of consecutive lines start.. it is updated
		 * after we add a line region to the mergedDescription.
		 */
		int currentConsecutiveLinesStartIndex = 0;

		// Add the line regions to mergedDescription
		for (int i = 0; i < leftChangeLines.size() - 2; i += 2) {

			// Change lines come in pairs of start and end at even and odd indices. A gap of more
			// than one line between two starts closes the current region. For example, starts 3, 4
			// and 7 give one region for the first two pairs, and 7 opens a new one.
			if (leftChangeLines.get(i + 2) - leftChangeLines.get(i) > 1) {

				mergedDescription.addLineRegion(leftChangeLines.get(currentConsecutiveLinesStartIndex),
						leftChangeLines.get(i + 1), rightChangeLines.get(currentConsecutiveLinesStartIndex),
						rightChangeLines.get(i + 1));

				// The next region starts at the pair following the gap.
				currentConsecutiveLinesStartIndex = i + 2;
			}
		}

		// Line region to represent either the "chunk" of consecutive lines at the end,
		// or when there are no chunks, this adds the lineRegion of the entire diff
		mergedDescription.addLineRegion(leftChangeLines.get(currentConsecutiveLinesStartIndex),
				leftChangeLines.get(leftChangeLines.size() - 1),
				rightChangeLines.get(currentConsecutiveLinesStartIndex),
				rightChangeLines.get(leftChangeLines.size() - 1));

		// Add the changeregions as in the input diffDescription
		mergedDescription.addLeftChangeRegions(diffDescription.getLeftChangeRegions());
		mergedDescription.addRightChangeRegions(diffDescription.getRightChangeRegions());

		return mergedDescription;
	}

	/**
	 * Tokenizes the token using the {@link ELanguage#TEXT} tokenizer and adds all "child" tokens as chunks to result
	 * list.
	 */
	private void insertTokenFragments(IToken token, List<TextChunk> chunks) {
		for (IToken subToken : ScannerUtils.getTokens(token.getText(), ELanguage.TEXT)) {
			// Sub-token offsets and lines are relative to the comment text, so the comment token's
			// own offset and line are added.
			insertToken(subToken, chunks, token.getOffset(), token.getLineNumber());
		}
	}

	/** Inserts a single token to the chunks list. */
	private void insertToken(IToken token, List<TextChunk> chunks, int baseOffset, int baseLine) {

		String comparisonText = token.getText();
		// When case is ignored, only keywords and identifiers are lowercased.
		if (!isCaseSensitive && CASE_INSENSITIVE_TOKEN_CLASSES.contains(token.getType().getTokenClass())) {
			// make string case ignorant for comparison
			comparisonText = comparisonText.toLowerCase();
		}

		int startOffset = baseOffset + token.getOffset();
		// The chunk end is one past getEndOffset().
		int endOffset = baseOffset + token.getEndOffset() + 1;
		// The one is added once even for comment sub-tokens, since baseLine is passed without it.
		int startLine = baseLine + token.getLineNumber() + 1;
		// The line count is the same for the lowercased text as for the original.
		int endLine = startLine + StringUtils.countLines(comparisonText);

		chunks.add(new TextChunk(startOffset, endOffset, startLine, endLine, comparisonText));
	}

	/** Returns the name of the diffs created by this differ. */
	protected String getDiffName() {
		return "token-based";
	}
}
