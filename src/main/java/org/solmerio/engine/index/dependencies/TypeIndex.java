package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index provides a mapping from types to file paths (uniform paths), as
 * well as a mapping for files to types.
 * 
 * Internally, the index uses two key-spaces: prefix "file:" is prepended to all
 * file paths, while prefix "type:" is prepended to all type names.
 * 
 * NOTE: use {@link #setValues} and {@link #removeFiles}, never
 * {@link #setValue} or {@link #removeValue} to keep types and files in sync!
 * 
 */
@Index(name = TypeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TypeIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "types";

	/** Key prefix for files. */
	private static final String FILE_PREFIX = "file:";

	/** Key prefix for types. */
	private static final String TYPE_PREFIX = "type:";

	/** Create the index. */
	public TypeIndex(IStore store) {
		super(store);
	}

	/**
	 * Given a <code>list</code> of uniform paths, returns a list of all type
	 * names defined by that file (i.e., the types defined in the file). If a
	 * file is not known to the index, <code>emptyList()</code> is returned for
	 * that file.
	 * 
	 * @param uniformPaths
	 *            a list of the uniform paths for the files whose defined types
	 *            should be returned.
	 * @return a list of lists of type names. Each inner list corresponds to an
	 *         element in <code>uniformPaths</code>, i.e., the i-th inner list
	 *         represents all types defined by the file with the i-th uniform
	 *         path in <code>uniformPaths</code>.
	 */
	public List<List<String>> getTypeNamesForFiles(List<String> uniformPaths) throws StorageException {
		List<List<String>> result = new ArrayList<>();

		// The values are read by position, one per requested path. A file unknown to the index
		// yields null, and that becomes an empty list so positions stay aligned.
		List<byte[]> temp = store.getWithStrings(createFileKeys(uniformPaths));
		for (byte[] bytes : temp) {
			TypeInfo typeInfo = (TypeInfo) StorageUtils.deserialize(bytes);
			if (typeInfo != null) {
				// Copied into a mutable list so callers can change the result without affecting
				// the cached view.
				result.add(new ArrayList<>(typeInfo.getTypeNames()));
			} else {
				result.add(CollectionUtils.emptyList());

			}
		}

		return result;
	}

	/**
	 * Given a <code>list</code> of uniform paths, returns the stored
	 * {@link TypeInfo} for each file.
	 * 
	 * @param uniformPaths
	 *            a list of the uniform paths for the files whose defined types
	 *            should be returned.
	 * @return a list of {@link TypeInfo}s. The i-th entry corresponds to the
	 *         file with the i-th uniform path in <code>uniformPaths</code>.
	 */
	public List<TypeInfo> getTypesForFiles(List<String> uniformPaths) throws StorageException {
		List<TypeInfo> result = new ArrayList<>();

		List<byte[]> temp = store.getWithStrings(createFileKeys(uniformPaths));
		for (byte[] bytes : temp) {
			// Unknown files add null rather than being skipped, so the i-th entry still matches
			// the i-th path.
			TypeInfo typeInfo = (TypeInfo) StorageUtils.deserialize(bytes);
			result.add(typeInfo);
		}

		return result;
	}

	/**
	 * Given a list of type names, this method returns a list of files (i.e.,
	 * uniform paths) that define the types.
	 * 
	 * @param typeNames
	 *            a list of type names. The index performs a <i>look-up</i> by
	 *            full-qualified name. Type names that don't refer to a known
	 *            type return an empty list.
	 * 
	 * @return a list of identical length to the <code>typeNames</code> argument.
	 *         The returned list contains at the i-th position the result for
	 *         the look-up of the i-th type in the <code>typeNames</code>
	 *         argument. Each entry of the returned list is a list of uniform
	 *         paths of files that define a given type.
	 */
	public List<List<String>> getFilesForTypes(Collection<String> typeNames) throws StorageException {
		List<List<String>> result = new ArrayList<>();

		// A type key with no stored value becomes an empty list in getFileList, which keeps the
		// result the same length as typeNames.
		List<byte[]> temp = store.getWithStrings(createTypeKeys(typeNames));
		for (byte[] value : temp) {
			result.add(getFileList(value));
		}

		return result;
	}

	/** Extract a file list from an index value. */
	private static List<String> getFileList(byte[] value) throws StorageException {
		if (value != null) {
			return stringListFromBytes(value);
		}
		return CollectionUtils.emptyList();
	}

	/** Returns all types in the index, regardless of which file defined them. */
	public Set<String> getAllTypeNames() throws StorageException {
		return scanKeysWithPrefix(TYPE_PREFIX);
	}

	/** Returns all {@link TypeInfo}s stored for files in the index. */
	public Set<TypeInfo> getAllTypes() throws StorageException {
		ResultListCallback<TypeInfo> callback = new ResultListCallback<>();
		store.scan(FILE_PREFIX, callback);

		return new HashSet<>(callback.getResultOrThrowException());
	}

	/**
	 * @param uniformPaths
	 *            a list of uniform paths. As input for this method similar
	 *            restrictions exist as for {@link #getTypeNamesForFiles}.
	 * @return a subset of <code>uniformPaths</code>, containing only the files
	 *         that are currently know to the index - i.e., that have existing
	 *         type information.
	 */
	public Set<String> getExistingFiles(List<String> uniformPaths) throws StorageException {
		List<String> keys = createFileKeys(uniformPaths);
		List<byte[]> result = store.getWithStrings(keys);

		Set<String> existingUniformPaths = new HashSet<>();
		// Keys, results and uniformPaths share index i, because createFileKeys keeps the input
		// order.
		for (int i = 0; i < keys.size(); i++) {
			if (result.get(i) != null) {
				existingUniformPaths.add(uniformPaths.get(i));
			}
		}

		return existingUniformPaths;
	}

	/** Returns all files in the index. */
	public Set<String> getAllFiles() throws StorageException {
		Set<String> result = new HashSet<>();

		for (String file : scanKeysWithPrefix(FILE_PREFIX)) {
			result.add(file);
		}

		return result;
	}

	/**
	 * Retrieve map from all type names to the list of files which define the
	 * respective type.
	 */
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		ListMap<String, String> lookupMap = new ListMap<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			/** {@inheritDoc} */
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Only the type key space is scanned, so stripping TYPE_PREFIX leaves the bare
				// type name.
				String type = StringUtils.stripPrefix(StringUtils.bytesToString(key), TYPE_PREFIX);
				List<String> files = getFileList(value);
				// Types whose stored file list is empty get no entry in the map.
				if (!files.isEmpty()) {
					lookupMap.addAll(type, files);
				}
			}
		};

		store.scan(TYPE_PREFIX, callback);
		// Errors raised inside the callback during the scan are collected, then rethrown here.
		// Without this call a storage failure would go unnoticed and a partial map would be
		// returned.
		callback.throwCaughtException();

		return lookupMap;
	}

	/**
	 * Retrieves map of all files in the index to their corresponding
	 * {@link TypeInfo}.
	 */
	public Map<String, TypeInfo> getUniformPathToTypesMap() throws StorageException {
		Map<String, TypeInfo> uniformPathToTypes = new HashMap<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			/** {@inheritDoc} */
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String uniformPath = StringUtils.stripPrefix(StringUtils.bytesToString(key), FILE_PREFIX);
				TypeInfo typeInfo = (TypeInfo) StorageUtils.deserialize(value);

				uniformPathToTypes.put(uniformPath, typeInfo);
			}
		};

		store.scan(FILE_PREFIX, callback);
		callback.throwCaughtException();

		return uniformPathToTypes;
	}

	/**
	 * Returns the set of all the suffixes for which the index has keys (already
	 * stripped) starting with <code>prefix</code>.
	 */
	private Set<String> scanKeysWithPrefix(String prefix) throws StorageException {
		// A HashSet of byte[] compares by identity, so duplicates are not merged here. The string
		// set below merges them.
		Set<byte[]> keys = new HashSet<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		store.scanKeys(StringUtils.stringToBytes(prefix), callback);

		Set<String> result = new HashSet<>();

		for (byte[] key : keys) {
			result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
		}

		return result;
	}

	/**
	 * Sets the relevant values for all specified uniformPaths. This deletes the
	 * existing values for the keys specified in the given list. The second
	 * element in this list is saved as value. Use this method instead of
	 * {@link #setValue} to ensure that the mappings for files and types are
	 * synced.
	 */
	public void setValues(PairList<String, TypeInfo> uniformPathToType) throws StorageException {
		// delete all entries for the given file paths
		removeInverseMappings(uniformPathToType.extractFirstList());

		// Old inverse mappings were removed first, so a type the file no longer defines stops
		// pointing to it. The file keys themselves are overwritten by the put below.
		PairList<String, byte[]> valuesToSet = new PairList<>();
		ListMap<String, String> typeToPathMappings = new ListMap<>();
		for (int i = 0; i < uniformPathToType.size(); i++) {
			String uniformPath = uniformPathToType.getFirst(i);
			String fileKey = FILE_PREFIX + uniformPath;
			TypeInfo typeInfo = uniformPathToType.getSecond(i);

			// Each TypeInfo must be non-null, because its type names are read right after.
			valuesToSet.add(fileKey, StorageUtils.serialize(typeInfo));

			for (String type : typeInfo.getTypeNames()) {
				typeToPathMappings.add(type, uniformPath);
			}
		}

		// retrieve the path lists and append current paths for the changed types

		List<String> typeKeysToUpdate = createTypeKeys(typeToPathMappings.getKeys());
		List<byte[]> existingTypes = store.getWithStrings(typeKeysToUpdate);

		for (int i = 0; i < typeKeysToUpdate.size(); i++) {
			// The prefix is stripped to recover the key used in typeToPathMappings.
			String typeKey = StringUtils.stripPrefix(typeKeysToUpdate.get(i), TYPE_PREFIX);

			// A set merges the stored paths with the new ones, so a path already listed for the
			// type is kept once.
			Set<String> paths = new HashSet<>();
			if (existingTypes.get(i) != null) {
				paths.addAll(stringListFromBytes(existingTypes.get(i)));
			}
			paths.addAll(typeToPathMappings.getCollection(typeKey));
			// The list is stored sorted, so equal path sets serialize the same. For example, {"b",
			// "a"} is stored as ["a", "b"].
			valuesToSet.add(TYPE_PREFIX + typeKey, sortAndSerialize(paths));
		}

		// File entries and updated type entries are written in a single put.
		store.putWithStrings(valuesToSet);
	}

	/** Sort a set of strings and serialize them as a list. */
	private static byte[] sortAndSerialize(Set<String> paths) throws StorageException {
		return StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(paths)));
	}

	/** Removes a set of files from the index. */
	public void removeFiles(List<String> uniformPaths) throws StorageException {
		// This must run before the file keys are removed, because it reads the file entries to
		// find which types to update.
		removeInverseMappings(uniformPaths);
		store.removeWithStrings(createFileKeys(uniformPaths));
	}

	/** Removes the types of a file from the respective type mappings. */
	private void removeInverseMappings(List<String> uniformPaths) throws StorageException {
		Set<String> types = new HashSet<>();
		for (byte[] value : store.getWithStrings(createFileKeys(uniformPaths))) {
			if (value != null) {
				TypeInfo typeInfo = (TypeInfo) StorageUtils.deserialize(value);
				types.addAll(typeInfo.getTypeNames());
			}
		}

		PairList<String, byte[]> valuesToSet = new PairList<>();
		List<String> keysToRemove = new ArrayList<>();

		List<String> typeList = new ArrayList<>(types);
		List<List<String>> filesForTypes = getFilesForTypes(typeList);
		for (int i = 0; i < typeList.size(); i++) {
			Set<String> newFiles = new HashSet<>(filesForTypes.get(i));
			// For example, type T stored with files [a, b] loses a and is rewritten as [b]. If
			// only a was listed, the T key is deleted instead of storing an empty list.
			newFiles.removeAll(uniformPaths);
			if (newFiles.isEmpty()) {
				keysToRemove.add(TYPE_PREFIX + typeList.get(i));
			} else {
				valuesToSet.add(TYPE_PREFIX + typeList.get(i), sortAndSerialize(newFiles));
			}
		}
		store.removeWithStrings(keysToRemove);
		store.putWithStrings(valuesToSet);
	}

	/** Returns result of deserializing <code>bytes</code> as string list. */
	private static ArrayList<String> stringListFromBytes(byte[] bytes) throws StorageException {
		// Values under type keys are written by this class only through sortAndSerialize, as
		// ArrayList<String>.
		return (ArrayList<String>) StorageUtils.deserialize(bytes);
	}

	/** Creates a list of keys with type prefix. */
	private static List<String> createTypeKeys(Collection<String> typeNames) {
		List<String> keys = new ArrayList<>();
		for (String type : typeNames) {
			keys.add(TYPE_PREFIX + type);
		}
		return keys;
	}

	/** Creates a list of keys with file prefix. */
	private static List<String> createFileKeys(List<String> uniformPaths) {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(FILE_PREFIX + uniformPath);
		}
		return keys;
	}

	/** Returns the file keys from a delta, stripped of the file prefix. */
	public static List<String> getUniformPathsFromDelta(List<String> deltaKeys) {
		List<String> result = new ArrayList<>();
		for (String deltaKey : deltaKeys) {
			// Keys from the type key space are skipped, so only file paths are returned.
			if (deltaKey.startsWith(FILE_PREFIX)) {
				result.add(StringUtils.stripPrefix(deltaKey, FILE_PREFIX));
			}
		}
		return result;
	}
	
}
