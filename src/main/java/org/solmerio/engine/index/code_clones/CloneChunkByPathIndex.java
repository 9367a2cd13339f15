package org.solmerio.engine.index.code_clones;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index stores clone chunks grouped by their resource path to allow fast
 * clone storage and incremental update of the data (using delta based update of
 * resource elements when only single files change).
 */
@Index(name = CloneChunkByPathIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class CloneChunkByPathIndex extends CloneChunkIndexBase
		implements IProjectIndex {

	/** Index identifier */
	public static final String INDEX_NAME = "clone-chunks-by-path";

	/** Key for chunk size information. */
	private static final byte[] CHUNK_SIZE_KEY = StringUtils
			.stringToBytes("#-#chunk-length#-#");

	/** Separator for units */
	private static final byte[] UNIT_SEPARATOR = "*#*".getBytes();

	/** Chunk size of current content. */
	private int cachedChunkLength = 0;

	/** Constructor. */
	public CloneChunkByPathIndex(IStore store) {
		super(store);
	}

	/** Returns the chunk length that is used for storing the list of chunks */
	public int getChunkLength() throws StorageException {
		// A value of 0 means the length is not cached yet. A missing key returns 0 without
		// caching, so later calls read the store again.
		if (cachedChunkLength <= 0) {
			byte[] value = store.get(CHUNK_SIZE_KEY);
			if (value == null) {
				return 0;
			}
			cachedChunkLength = ByteArrayUtils.byteArrayToInt(value);
		}
		return cachedChunkLength;
	}

	/** Sets the chunk length inside the internal store */
	public void setChunkLength(int chunkLength) throws StorageException {
		// Requiring a positive value keeps 0 free as the "not loaded" marker of the cache.
		CCSMAssert.isTrue(chunkLength > 0, "Chunk length must be positive!");
		store.put(CHUNK_SIZE_KEY, ByteArrayUtils.intToByteArray(chunkLength));
		cachedChunkLength = chunkLength;
	}

	/**
	 * Retrieve all indexed clones for the given list of elements based on their
	 * uniform path. Note that this may produce very large results and it is
	 * advisable to provide several calls to this method with small subsets.
	 */
	public List<CloneChunkList> getChunksForElements(List<String> paths)
			throws StorageException {
		List<CloneChunkList> result = new ArrayList<>();

		// Values come back in the order of the paths, so index i matches paths.get(i).
		List<byte[]> values = store.getWithStrings(paths);
		for (int i = 0; i < paths.size(); i++) {
			// An unknown path yields an empty chunk list rather than null.
			if (values.get(i) == null) {
				result.add(new CloneChunkList());
			} else {
				result.add(
						decompressChunks(values.get(i), paths.get(i), null));
			}
		}
		return result;
	}

	/**
	 * Normalize the given elements and store their chunks in the index, using
	 * the given chunk length.
	 * <p>
	 * Note that this may produce very large activities (depending on the amount
	 * and size of elements) and will often have to be split into several calls.
	 * <p>
	 * During the normalization step errors can occur. In order to keep index
	 * updates atomic we only perform a single update on the store. The
	 * tradeoff here is that when errors occur we return an exception and no
	 * index update is performed. This means that the client has to filter out
	 * problematic elements by itself and perform the needed splits before index
	 * calls.
	 */
	public void insertFiles(List<TokenElementInfo> elements, int chunkLength)
			throws SolmeRioException {
		// Everything is collected before writing, so an exception from normalization leaves the
		// store unchanged.
		PairList<String, byte[]> keysValues = new PairList<>();
		for (TokenElementInfo element : elements) {

			List<Unit> units = FastUnifiedNormalization
					.getNormalizedUnits(element);
			// This count is stored in every chunk as the element's unit count.
			int nonSyntheticUnits = (int) units.stream()
					.filter(unit -> !unit.isSynthetic()).count();

			StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(
					element.getFilterDeletions());
			LineOffsetConverter rawLineOffsetConverter = new LineOffsetConverter(
					element.getText());

			List<CloneChunk> chunks = new ArrayList<>();
			// A file with no non-synthetic units still gets an entry with an empty chunk list,
			// which replaces any chunks stored before.
			if (nonSyntheticUnits > 0) {
				chunks = calculateChunks(units, chunkLength, element,
						offsetTransformer, rawLineOffsetConverter,
						nonSyntheticUnits);
			}
			keysValues.add(element.getUniformPath(),
					compressChunks(chunks, false, true));
		}
		store.putWithStrings(keysValues);
	}

	/** Create clone chunks from given file in the current snapshot */
	private static List<CloneChunk> calculateChunks(List<Unit> units,
			int chunkSize, TokenElementInfo elementInfo,
			StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter, int elementUnits) {

		List<CloneChunk> result = new ArrayList<>();

		// This is a sliding window of chunkSize units. For example, 5 units with size 3 give
		// windows 0-2, 1-3 and 2-4. With fewer units than chunkSize, no chunks are produced.
		for (int i = chunkSize - 1; i < units.size(); i++) {
			int first = i - (chunkSize - 1);

			MD5Digest digest = buildChunkHash(units, first, i);
			// Any window containing a synthetic unit is skipped, so chunks never span synthetic
			// units.
			if (digest == null) {
				continue;
			}

			Unit firstUnit = units.get(first);
			// This is the same unit as units.get(i).
			Unit lastUnit = units.get(first + chunkSize - 1);

			// INFO: In order to calculate start/end line of chunk we first
			// transform the filtered offset to the raw offset and then
			// find the associated line

			// since end-offset is exclusive we add 1 after transformation and
			// remove it again for the line lookup
			int rawStartOffset = offsetTransformer
					.getUnfilteredOffset(firstUnit.getFilteredStartOffset());
			int rawEndOffset = offsetTransformer
					.getUnfilteredOffset(lastUnit.getFilteredEndOffset()) + 1;

			// same with lines since these are shifted by 1 internally we
			// adjust the values here
			int rawStartLine = rawLineOffsetConverter.getLine(rawStartOffset);
			int rawEndLine = rawLineOffsetConverter.getLine(rawEndOffset - 1)
					+ 1;

			// Chunks record the first unit's index in the element, so consecutive chunks of one
			// file can be matched by position.
			CloneChunk chunk = new CloneChunk(elementInfo.getUniformPath(),
					digest, firstUnit.getIndexInElement(), rawStartLine,
					rawEndLine, rawStartOffset, rawEndOffset, elementUnits);
			result.add(chunk);
		}

		return result;
	}

	/** Build hash digest for a sequence of units */
	private static MD5Digest buildChunkHash(List<Unit> units, int first,
			int last) {
		// A fresh digest is used for every window, so each unit is hashed up to chunkSize times.
		MessageDigest md5 = Digester.getMD5();
		for (int j = first; j <= last; j++) {
			Unit unit = units.get(j);
			if (unit.isSynthetic()) {
				// A null result tells the caller to skip this window.
				return null;
			}
			md5.update(unit.getContent().getBytes());
			// The separator keeps unit boundaries in the hash. Units "ab","c" and "a","bc"
			// therefore give different digests.
			md5.update(UNIT_SEPARATOR);
		}
		return new MD5Digest(md5);
	}

	/** Remove files from the index. */
	public void removePaths(List<String> paths) throws StorageException {
		store.removeWithStrings(paths);
	}
}
