/*
 * Turns a hit on a file into a SearchResult that shows a window of its lines. createSearchResult
 * looks the file up in the token element index and picks a line range: the lines around the hit
 * tokens, or the first lines of the file for other hits. It passes that range to
 * buildSearchResult, which cuts out the text, collects the scanner tokens overlapping it and makes
 * their offsets relative to the window. Code hit tokens are then added as highlights.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** A {@link SearchHitBase} for a file in the project. */
public class CodeSearchHit extends SearchHitBase {

	private static final int NUM_LINES_FOR_PATH_HITS = 10;

	private static final int CONTEXT_LINES = 2;

	private final TokenElementIndex tokenElementIndex;

	public CodeSearchHit(SearchSource source, List<SearchToken> tokens, String project,
			TokenElementIndex tokenElementIndex) {
		super(source, tokens, project);
		this.tokenElementIndex = tokenElementIndex;
	}

	@Override
	public SearchResult createSearchResult() throws StorageException {
		String uniformPath = source.getSourceName();

		TokenElementInfo element = tokenElementIndex.getValue(uniformPath);
		if (element == null) {
			return null;
		}

		// Only the first token's source type picks the mode, so tokens must not be empty.
		boolean isCodeHit = tokens.get(0).getSourceType() == ESearchTokenSourceType.CODE;

		LineOffsetConverter converter = new LineOffsetConverter(element.getFilteredText());

		int minLine = 1;
		int maxLine = NUM_LINES_FOR_PATH_HITS - CONTEXT_LINES;
		if (isCodeHit) {
			minLine = converter
					.getLine(Collections.min(tokens, Comparator.comparingInt(SearchToken::getOffset)).getOffset());
			maxLine = converter
					.getLine(Collections.max(tokens, Comparator.comparingInt(SearchToken::getOffset)).getOffset());
		}

		int startLine = Math.max(1, minLine - CONTEXT_LINES);
		int endLine = Math.min(converter.getLineCount(), maxLine + CONTEXT_LINES);
		if (endLine < minLine) {
			// the file has fewer lines than the first hit line
			return null;
		}

		SearchResult searchResult = buildSearchResult(element, converter, startLine, endLine);
		searchResult.setFirstSearchHitLine(minLine);

		if (isCodeHit) {
			for (SearchToken token : tokens) {
				// Hit offsets stay relative to the whole filtered text, not to the window start.
				searchResult.addHit(new SearchHitLocation(token.getOffset(), token.getText().length()));
			}
		}

		return searchResult;
	}

	private SearchResult buildSearchResult(TokenElementInfo element, LineOffsetConverter converter, int startLine,
			int endLine) {
		SearchResult searchResult = new SearchResult("File " + UniformPathUtils.getElementName(element.getUniformPath()),
				element.getUniformPath(), project);

		int startOffset = converter.getOffset(startLine);
		// The end lies one character before the start of the line after endLine, and substring
		// leaves that character out as well.
		int endOffset = converter.getOffset(endLine + 1) - 1;

		CodeResultInfo codeInfo = new CodeResultInfo(element.getFilteredText().substring(startOffset, endOffset),
				startLine, startOffset);

		// Keeps every token that overlaps the window, including tokens cut by either edge.
		FormattedTokenElementInfo.insertScannerTokens(element.getLanguage(),
				CollectionUtils.filter(element.getTokens(),
						token -> token.getEndOffset() >= startOffset && token.getOffset() <= endOffset),
				codeInfo.tokens, codeInfo.styles, Collections.emptyList());

		// Entries come in groups of three; the first two of each group are shifted to be relative
		// to the window start and clamped at 0 for tokens that start before it.
		for (int i = 0; i < codeInfo.tokens.size(); i += 3) {
			codeInfo.tokens.set(i, Math.max(0, codeInfo.tokens.get(i) - startOffset));
			codeInfo.tokens.set(i + 1, Math.max(0, codeInfo.tokens.get(i + 1) - startOffset));
		}

		searchResult.addInfo(codeInfo);
		return searchResult;
	}
}
