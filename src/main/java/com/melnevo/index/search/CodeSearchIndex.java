/*
 * Stores search tokens in a compressed store, one entry per source. The key is the source type's
 * encoding byte followed by the source name's bytes. The value is a string-pool serialized token
 * list, sorted and without source fields. storeTokens groups and writes tokens, getTokensBySource
 * rebuilds them by re-attaching the source from the request, and removeSources deletes whole
 * entries. Package-level static helpers let other code read the same format, optionally with a key
 * prefix.
 */
package com.melnevo.index.search;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores search tokens grouped by their source.
 */
@Index(name = CodeSearchIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class CodeSearchIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "code-search-base";

	/**
	 * Creates a new instance of this class for the given store.
	 */
	public CodeSearchIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores all tokens grouped by their source.
	 */
	public void storeTokens(List<SearchToken> tokens) throws StorageException {
		// ByteArrayWrapper gives content-based equality, whereas raw byte[] keys compare by
		// identity and would never group.
		ListMap<ByteArrayWrapper, SearchToken> grouped = new ListMap<>();
		for (SearchToken token : tokens) {
			byte[] key = makeKey(token.getSourceType(), token.getSourceName());
			grouped.add(new ByteArrayWrapper(key), token);
		}

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (ByteArrayWrapper key : grouped.getKeys()) {
			// Passing true leaves the source out of the value because the key already holds it.
			// serializeTokens sorts each grouped list in place.
			keysValues.add(key.getBytes(), serializeTokens(grouped.getCollection(key), true));
		}
		store.put(keysValues);
	}

	/** Removes all tokens for the given sources. */
	public void removeSources(ESearchTokenSourceType sourceType, List<String> sourceNames)
			throws StorageException {
		// Keys are built exactly as in storeTokens, so each name removes its whole token list.
		store.remove(CollectionUtils.map(sourceNames, name -> makeKey(sourceType, name)));
	}

	/** Converts source type and source name into a key */
	private static byte[] makeKey(ESearchTokenSourceType sourceType, String sourceName) {
		// The first byte is the type's encoding byte and the rest is the name; parseKey depends on
		// this single-byte prefix.
		return ByteArrayUtils.concat(new byte[][] { { sourceType.getEncodingByte() },
				StringUtils.stringToBytes(sourceName) });
	}

	/** Converts SearchSource into key */
	private static byte[] makeKey(SearchSource source) {
		return makeKey(source.getSourceType(), source.getSourceName());
	}

	/** Parses a key into an {@link SearchSource} */
	/*package*/ static SearchSource parseKey(byte[] key) {
		// Reverses makeKey: byte 0 gives the type and bytes 1 to the end give the name. It expects
		// an unprefixed key of at least one byte.
		return new SearchSource(ESearchTokenSourceType.fromEncodingByte(key[0]),
				StringUtils.bytesToString(Arrays.copyOfRange(key, 1, key.length)));
	}

	/** Retrieves tokens for the given sources. */
	public List<SearchToken> getTokensBySource(Collection<SearchSource> sources) throws StorageException {
		return getTokensBySource(sources, store, null);
	}

	/** Retrieves tokens for the given sources from the given store */
	/*package*/ static List<SearchToken> getTokensBySource(Collection<SearchSource> sources, IStore store,
			byte[] prefix) throws StorageException {
		// Copying into a list fixes an order, so each fetched value can be matched to its source
		// by index.
		List<SearchSource> sourcesList = new ArrayList<>(sources);
		List<byte[]> keys = CollectionUtils.map(sourcesList, CodeSearchIndex::makeKey);
		if (prefix != null) {
			// The prefix is prepended to every key, so prefix P and key K become the bytes of P
			// followed by K.
			keys = CollectionUtils.map(keys, key -> ByteArrayUtils.concat(new byte[][] { prefix, key }));
		}

		List<byte[]> values = store.get(keys);
		List<SearchToken> result = new ArrayList<>();
		// Relies on store.get returning values in key order. A missing entry comes back as null
		// and adds no tokens.
		for (int i = 0; i < sourcesList.size(); i++) {
			result.addAll(deserializeTokens(values.get(i), sourcesList.get(i)));
		}
		return result;
	}

	/*package*/ List<byte[]> getRawData(List<byte[]> rawKeys) throws StorageException {
		return store.get(rawKeys);
	}

	/** Serializes the tokens sorted by offset and text, optionally omitting their source. */
	/*package*/ static byte[] serializeTokens(List<SearchToken> tokens, boolean omitSource) {
		// Sorts the caller's list by offset, then text: tokens (5,b), (5,a), (2,c) are written as
		// (2,c), (5,a), (5,b).
		tokens.sort(Comparator.comparingLong(SearchToken::getOffset).thenComparing(SearchToken::getText));
		StringPoolSerializer serializer = new StringPoolSerializer() {
			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				// Writes a count, then per token the pooled text, an int offset and a significance
				// byte. When sources are kept, it also writes the type byte and the pooled name.
				dos.writeInt(tokens.size());
				for (SearchToken token : tokens) {
					writeString(token.getText(), dos);
					dos.writeInt(token.getOffset());
					dos.writeByte(token.getSignificance());
					if (!omitSource) {
						dos.writeByte(token.getSourceType().getEncodingByte());
						writeString(token.getSourceName(), dos);
					}
				}

			}
		};
		// Every string that serializeData writes is registered in the pool here, before
		// serialize() is called.
		fillStringPool(tokens, omitSource, serializer);
		return serializer.serialize();
	}

	private static void fillStringPool(List<SearchToken> tokens, boolean omitSource,
			StringPoolSerializer serializer) {
		for (SearchToken token : tokens) {
			serializer.addString(token.getText());
			if (!omitSource) {
				serializer.addString(token.getSourceName());
			}
		}
	}

	/**
	 * De-serializes tokens. If no source is given, the source is read from the data.
	 */
	/*package*/ static List<SearchToken> deserializeTokens(byte[] value, SearchSource source) {
		// Null marks an absent entry and yields an empty list.
		if (value == null) {
			return new ArrayList<>();
		}
		List<SearchToken> result = new ArrayList<>();
		new StringPoolDeserializer() {
			@Override
			protected void deserializeData(DataInputStream din) throws IOException {
				int numberOfTokens = din.readInt();
				for (int i = 0; i < numberOfTokens; i++) {
					String text = readString(din);
					int offset = din.readInt();
					byte significance = din.readByte();
					ESearchTokenSourceType sourceType;
					String sourceName;
					// Must mirror the writer: data written with omitSource true has to be read
					// with a non-null source. Otherwise the reader takes the next token's bytes as
					// source fields.
					if (source == null) {
						sourceType = ESearchTokenSourceType.fromEncodingByte(din.readByte());
						sourceName = readString(din);
					} else {
						sourceType = source.getSourceType();
						sourceName = source.getSourceName();
					}
					result.add(new SearchToken(text, sourceType, sourceName, offset, significance));
				}
			}
		}.deserialize(value);
		return result;
	}
}
