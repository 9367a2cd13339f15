package com.melnevo.index.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Synchronizes the {@link InvertedCodeSearchIndex} with the {@link CodeSearchIndex}: each token text of a changed
 * source (file, path, commit or issue) gets the source's new tokens in place of its old ones.
 */
@ASolmeRioProcessor(description = "Updates the inverted code search index from the changes of the code search index.")
public class InvertedCodeSearchSynchronizer extends SolmeRioProcessorBase {

	/** The inverted code search index. */
	@ASolmeRioFieldParameter(parameter = InvertedCodeSearchIndex.INDEX_NAME, attribute = "rw-index", description = "The "
			+ "inverted code search index.")
	public InvertedCodeSearchIndex invertedIndex;

	/** The code search index. */
	private CodeSearchIndex codeSearchIndex;

	/** The delta of the code search index. */
	private KeyDelta codeSearchDelta;

	/** Sets the code search index and its delta. */
	@ASolmeRioParameter(name = CodeSearchIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The "
			+ "code search index and delta.")
	public void setCodeSearchIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") CodeSearchIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		codeSearchIndex = index;
		codeSearchDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		Set<SearchSource> sources = new HashSet<>();
		for (StorageKey key : codeSearchDelta.getAddedOrChangedKeys()) {
			sources.add(CodeSearchIndex.parseKey(key.getBytes()));
		}
		for (StorageKey key : codeSearchDelta.getDeletedKeys()) {
			sources.add(CodeSearchIndex.parseKey(key.getBytes()));
		}

		// The inverted index is keyed by the lower-case text, which is what the lookups ask for.
		ListMap<String, SearchToken> newTokensByText = new ListMap<>();
		for (SearchToken token : codeSearchIndex.getTokensBySource(sources)) {
			newTokensByText.add(token.getText().toLowerCase(), token);
		}
		Set<String> texts = new HashSet<>(newTokensByText.getKeys());
		for (SearchToken token : invertedIndex.getOldTokensBySource(sources)) {
			texts.add(token.getText().toLowerCase());
		}

		List<String> tokenTexts = new ArrayList<>(texts);
		List<List<SearchToken>> tokens = invertedIndex.getTokensByText(tokenTexts);
		for (int i = 0; i < tokenTexts.size(); i++) {
			tokens.get(i).removeIf(token -> sources.contains(token.getSearchSource()));
			tokens.get(i).addAll(newTokensByText.getCollectionOrEmpty(tokenTexts.get(i)));
		}
		invertedIndex.updateInvertedTokens(tokenTexts, tokens);
		invertedIndex.updateOldTokens(codeSearchIndex, codeSearchDelta);
		return null;
	}
}
