package com.melnevo.index.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Inverted index for the search index.
 *
 * Translates from a search token text to all the tokens that share this text.
 */
@Index(name = InvertedCodeSearchIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class InvertedCodeSearchIndex extends IndexBase implements IProjectIndex {

	/** The index name */
	public static final String INDEX_NAME = "code-search-inverted";

	/** Prefix for storing the old code-search data. */
	private static final byte[] OLD_DATA_PREFIX = {'o'};

	/** Prefix for storing the inverted search data. */
	private static final byte[] INVERTED_DATA_PREFIX = {'i'};

	/**
	 * Creates a new {@link InvertedCodeSearchIndex} instance that stores its
	 * data in the given store
	 */
	public InvertedCodeSearchIndex(IStore store) {
		// One store holds two key spaces, separated by the prefixes 'o' (a copy of the code search
		// data) and 'i' (token text mapped to its tokens).
		super(store);
	}

	/**
	 * Retrieves all tokens that belong to the given sources.
	 */
	public List<SearchToken> getOldTokensBySource(Collection<SearchSource> sources) throws StorageException {
		// Reads the prefixed copy, not the live code search index, so callers see the state as of
		// the last updateOldTokens call.
		return CodeSearchIndex.getTokensBySource(sources, store, OLD_DATA_PREFIX);
	}

	/**
	 * Synchronizes the inverted code-search-index to the latest state of the
	 * code-search-index.
	 */
	public void updateOldTokens(CodeSearchIndex codeSearchIndex, KeyDelta codeSearchDelta) throws StorageException {
		// Keys are mirrored byte for byte under the 'o' prefix, so a deletion in the code search
		// index removes the same key here.
		if (!codeSearchDelta.getDeletedKeys().isEmpty()) {
			store.remove(CollectionUtils.map(codeSearchDelta.getDeletedKeys(),
					key -> ByteArrayUtils.concat(OLD_DATA_PREFIX, key.getBytes())));
		}
		if (!codeSearchDelta.getAddedOrChangedKeys().isEmpty()) {
			List<byte[]> rawKeys = CollectionUtils.map(codeSearchDelta.getAddedOrChangedKeys(),
					key -> key.getBytes());
			// This relies on getRawData returning values in the same order as rawKeys, because zip
			// pairs them by position.
			List<byte[]> rawData = codeSearchIndex.getRawData(rawKeys);
			store.put(PairList.zip(CollectionUtils.map(rawKeys, key -> ByteArrayUtils.concat(OLD_DATA_PREFIX, key)),
					rawData));
		}
	}

	/**
	 * Returns the tokens for all passed token texts in a list of the same size.
	 *
	 * @param tokenTexts A list of token texts to retrieve tokens for.
	 */
	public List<List<SearchToken>> getTokensByText(List<String> tokenTexts) throws StorageException {
		// Lookups lower-case the text, but updateInvertedTokens and getTokensByPrefix use the text
		// as given, so writers must store lower-case keys for these lookups to hit.
		List<byte[]> values = store.get(CollectionUtils.map(tokenTexts, text -> makeInvertedDataKey(text.toLowerCase())));
		return CollectionUtils.map(values, value -> CodeSearchIndex.deserializeTokens(value, null));
	}

	/**
	 * Updates the inverted tokens index. The two input lists must have the same
	 * number of elements. If there are tokenTexts without tokens, the tokenText is
	 * removed from the index. If there are no tokenTexts or tokens provided a
	 * no-op.
	 *
	 * @param tokenTexts A list of token texts to update (or remove), non-empty
	 *                   entries
	 * @param tokens     A list of token lists for each token text
	 */
	public void updateInvertedTokens(List<String> tokenTexts, List<List<SearchToken>> tokens) throws StorageException {
		// The texts and token lists are paired by index, so unequal sizes are rejected before
		// anything is written.
		CCSMAssert.isTrue(tokenTexts.size() == tokens.size(),
				"Both input list must have same number of elements!");

		List<byte[]> keysToRemove = new ArrayList<>();
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (int i = 0; i < tokenTexts.size(); i++) {
			byte[] key = makeInvertedDataKey(tokenTexts.get(i));
			// remove empty entries from index
			if (CollectionUtils.isNullOrEmpty(tokens.get(i))) {
				keysToRemove.add(key);
				continue;
			}
			keysValues.add(key, CodeSearchIndex.serializeTokens(tokens.get(i), false));
		}
		if (!keysToRemove.isEmpty()) {
			// All removals happen before the puts. If a text appears twice with one empty list,
			// the put still wins.
			store.remove(keysToRemove);
		}
		if (!keysValues.isEmpty()) {
			store.put(keysValues);
		}
	}

	/**
	 * Returns the actual keys this index works with.
	 */
	private static byte[] makeInvertedDataKey(String tokenText) {
		return ByteArrayUtils.concat(new byte[][]{INVERTED_DATA_PREFIX, StringUtils.stringToBytes(tokenText)});
	}

	/**
	 * Returns tokens from the store from the inverted index which start with the
	 * given text.
	 *
	 * @param maxResults Maximum number of results to return.
	 */
	public List<SearchToken> getTokensByPrefix(String prefix, int maxResults) throws StorageException {
		// The prefix is given the 'i' prefix, so matching stays inside the inverted key space and
		// never returns 'o' entries.
		List<byte[]> keys = StorageUtils.listKeysStartingWith(makeInvertedDataKey(prefix), store);
		if (keys.size() > maxResults) {
			// Keys are truncated before the values are loaded, so at most maxResults values are
			// read. Which keys survive depends on the order listKeysStartingWith returns them in.
			keys = keys.subList(0, maxResults);
		}
		List<byte[]> values = store.get(keys);
		// only the first token per key is used
		return CollectionUtils.map(values, value -> CodeSearchIndex.deserializeTokens(value, null).get(0));
	}
}
