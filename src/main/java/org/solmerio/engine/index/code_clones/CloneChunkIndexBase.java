package org.solmerio.engine.index.code_clones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Base class of the indexes storing lists of {@link CloneChunk}s under a key. A stored list is written compactly:
 * the hash or the path may be left out (when they are those of the key) and paths are written once each.
 */
public abstract class CloneChunkIndexBase extends IndexBase {

	/** Constructor. */
	protected CloneChunkIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Serializes the chunks. With omitHash (omitPath), the hashes (paths) are not written and must be given to
	 * {@link #decompressChunks(byte[], String, MD5Digest)}; all chunks must then share them.
	 */
	protected static byte[] compressChunks(List<CloneChunk> chunks, boolean omitHash, boolean omitPath)
			throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeBoolean(omitHash);
			out.writeBoolean(omitPath);
			Map<String, Integer> pathNumbers = new HashMap<>();
			if (!omitPath) {
				List<String> paths = new ArrayList<>();
				for (CloneChunk chunk : chunks) {
					if (pathNumbers.putIfAbsent(chunk.getOriginId(), paths.size()) == null) {
						paths.add(chunk.getOriginId());
					}
				}
				out.writeInt(paths.size());
				for (String path : paths) {
					out.writeUTF(path);
				}
			}
			out.writeInt(chunks.size());
			for (CloneChunk chunk : chunks) {
				if (!omitHash) {
					out.write(chunk.getChunkHash().getBytes());
				}
				if (!omitPath) {
					out.writeInt(pathNumbers.get(chunk.getOriginId()));
				}
				out.writeInt(chunk.getFirstUnitIndex());
				out.writeInt(chunk.getRawStartLine());
				out.writeInt(chunk.getRawEndLine());
				out.writeInt(chunk.getRawStartOffset());
				out.writeInt(chunk.getRawEndOffset());
				out.writeInt(chunk.getElementUnits());
			}
		} catch (IOException e) {
			throw new StorageException("Could not serialize clone chunks", e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Deserializes chunks written by {@link #compressChunks(List, boolean, boolean)}. The path (hash) is used for
	 * all chunks if the paths (hashes) were not written; it may be {@code null} otherwise.
	 */
	protected static CloneChunkList decompressChunks(byte[] data, String uniformPath, MD5Digest hash)
			throws StorageException {
		CloneChunkList result = new CloneChunkList();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			boolean hashOmitted = in.readBoolean();
			boolean pathOmitted = in.readBoolean();
			CCSMAssert.isTrue(!hashOmitted || hash != null, "The hash of the chunks must be given");
			CCSMAssert.isTrue(!pathOmitted || uniformPath != null, "The path of the chunks must be given");
			List<String> paths = new ArrayList<>();
			if (!pathOmitted) {
				int pathCount = in.readInt();
				for (int i = 0; i < pathCount; i++) {
					paths.add(in.readUTF());
				}
			}
			int chunkCount = in.readInt();
			for (int i = 0; i < chunkCount; i++) {
				MD5Digest chunkHash = hash;
				if (!hashOmitted) {
					byte[] hashBytes = new byte[MD5Digest.MD5_BYTES];
					in.readFully(hashBytes);
					chunkHash = new MD5Digest(hashBytes);
				}
				String path = uniformPath;
				if (!pathOmitted) {
					path = paths.get(in.readInt());
				}
				result.add(new CloneChunk(path, chunkHash, in.readInt(), in.readInt(), in.readInt(), in.readInt(),
						in.readInt(), in.readInt()));
			}
		} catch (IOException e) {
			throw new StorageException("Could not deserialize clone chunks", e);
		}
		return result;
	}
}
