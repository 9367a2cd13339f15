package com.melnevo.index.testgap.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps track of which SourceLocation a specific method of a specific assembly
 * is mapped to.
 */
@Index(name = DotNetMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK })
public class DotNetMethodMappingIndex extends ValueIndexBase<SourceLocation> implements IProjectIndex {

	/** Name of the index for discovery. */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	/** Constructor. */
	public DotNetMethodMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Looks up the source location(s) for the specified .NET
	 * {@link ProfilerIdFeature}s. The lists are aligned (i.e. result.get(i) is the
	 * mapping for "features.get(i)").
	 */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> features) throws StorageException {
		// Keys are built in input order, so the values returned by getValues line up with the
		// features one to one.
		List<String> keys = CollectionUtils.map(features,
				feature -> createKey(feature.getAssemblyName(), feature.getMethodToken()));
		return getValues(keys);
	}

	private static String createKey(String assemblyName, String methodToken) {
		// The assembly name is lower-cased so lookups match regardless of its casing, while the
		// method token keeps its case. For example, "MyLib" and token "0600001" give
		// "mylib#!#0600001".
		return assemblyName.toLowerCase() + "#!#" + methodToken;
	}

	/**
	 * Replaces all mappings for the given assembly in the index. Doesn't do
	 * anything if nothing changed, to be as efficient as possible.
	 */
	public void replaceMappings(String assemblyName,
			PairList<String, SourceLocation> mappings) throws StorageException {
		// fetch the ones currently in the store

		Map<String, byte[]> existingValues = new HashMap<>();

		// Passing an empty token gives the bare prefix "assembly#!#", so the scan covers every
		// mapping of this assembly. The separator stops "foo" from also matching keys of "foobar".
		store.scan(createKey(assemblyName, ""), (key, value) -> {
			// The scan callback may be called from several threads, and HashMap is not
			// thread-safe, so the puts are synchronized.
			synchronized (existingValues) {
				existingValues.put(StringUtils.bytesToString(key), value);
			}
		});

		PairList<String, byte[]> valuesToSet = new PairList<>();
		// This starts with every stored key. Any key still left after the loop no longer has a
		// mapping and gets deleted.
		Set<String> keysToRemove = new HashSet<>(existingValues.keySet());

		for (int i = 0; i < mappings.size(); i++) {
			String key = createKey(assemblyName, mappings.getFirst(i));
			// remove from list of keys to remove (the remaining keys will be
			// removed after iterating over all mappings)
			keysToRemove.remove(key);

			// compare the values, in order to avoid unnecessary sets that
			// might be more expensive
			byte[] value = valueToByteArray(mappings.getSecond(i));
			// Values are compared as serialized bytes. A key that is not stored yet yields null,
			// which never equals an array, so new keys are always written.
			if (!Arrays.equals(existingValues.get(key), value)) {
				valuesToSet.add(key, value);
			}
		}

		// Write/update and delete. If nothing needs to be written, then the
		// assembly is unchanged in the index -> this is the same as adding
		// a new version of an assembly without changes

		if (!valuesToSet.isEmpty()) {
			// Writes happen before removals. The two sets never overlap, because every key that is
			// written was first taken out of keysToRemove.
			store.putWithStrings(valuesToSet);
		}

		if (!keysToRemove.isEmpty()) {
			store.removeWithStrings(new ArrayList<>(keysToRemove));
		}
	}

	/** Remove all {@link SourceLocation}s for the specified assembly name. */
	public void clearAssemblyInfo(String assemblyName) throws StorageException {
		// Deletes by the same lower-cased "assembly#!#" prefix that the lookups use.
		removeEntriesStartingWith(Arrays.asList(createKey(assemblyName, "")));
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(SourceLocation sourceLocation) throws StorageException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (DataOutputStream dos = new DataOutputStream(baos)) {
				// writeUTF only accepts strings whose modified UTF-8 encoding is at most 65535
				// bytes. A longer path fails and is rethrown as a StorageException.
				dos.writeUTF(sourceLocation.getUniformPath());
				dos.writeInt(sourceLocation.getRegion().getStart());
				dos.writeInt(sourceLocation.getRegion().getEnd());
				dos.flush();

				// The data stream is flushed before the buffer is read, so all three fields are
				// included.
				return baos.toByteArray();
			}
		} catch (IOException exception) {
			throw new StorageException(exception);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected SourceLocation byteArrayToValue(byte[] bytes) throws StorageException {
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes))) {
			String sourceFile = din.readUTF();
			// Java evaluates arguments left to right, so start is read before end, in the same
			// order they were written.
			LineBasedRegion region = new LineBasedRegion(din.readInt(), din.readInt());
			return new SourceLocation(region, sourceFile);
		} catch (IOException exception) {
			throw new StorageException(exception);
		}
	}

}
