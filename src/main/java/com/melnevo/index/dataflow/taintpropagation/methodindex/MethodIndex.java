package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The MethodIndex stores a two-way relation between uniform paths and method names. Therefore it considers both files
 * and methods as first class citizens of this index. That way one could go from a file to all the method definitions it
 * contains AND from any method definition to its originating file.
 */
@Index(name = MethodIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodIndex extends IndexBase implements IProjectIndex {

	private static final char TYPE_METHOD_SEPARATOR = '.';

	/** Name of index. */
	public static final String INDEX_NAME = "methods";

	/** Key prefix for all file to method mappings. */
	private static final String FILE_PREFIX = "file:";

	/** Key prefix for all method to file mappings. */
	private static final String METHOD_PREFIX = "method:";

	/** Constructor. */
	public MethodIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets all method names for the given map of uniform paths. This automatically removes all names previously
	 * assigned to the given keys.
	 */
	public void setValues(PairList<String, Collection<String>> uniformPathToMethod) throws StorageException {
		// Old inverse entries must be removed before new ones are written, since removal reads the
		// currently stored method lists under the file keys; doing it after the put would delete
		// the new method keys.
		List<String> uniformPaths = uniformPathToMethod.extractFirstList();
		removeInverseMappings(uniformPaths);

		PairList<String, byte[]> keysValues = new PairList<>();

		for (int i = 0; i < uniformPathToMethod.size(); i++) {

			// Stored method identifiers combine the uniform path with the class and method name,
			// so the same method name in two files yields two distinct method keys.
			Collection<String> methodIdentifiers = new ArrayList<>(uniformPathToMethod.getSecond(i).size());
			for (String classAndMethodName : uniformPathToMethod.getSecond(i)) {
				methodIdentifiers
						.add(TaintAnalysisUtils.buildMethodIdentifier(uniformPathToMethod.getFirst(i), classAndMethodName));
			}

			// Each file gets one serialized list of identifiers and each identifier gets its own
			// key holding the file path, so both directions are written in one batch.
			keysValues.add(makeFileKey(uniformPathToMethod.getFirst(i)),
					StorageUtils.serialize(new ArrayList<>(methodIdentifiers)));
			for (String method : methodIdentifiers) {
				keysValues.add(makeMethodKey(method), StringUtils.stringToBytes(uniformPathToMethod.getFirst(i)));
			}
		}

		store.putWithStrings(keysValues);
	}

	/**
	 * Removes all inverse mappings (method name to file path) of all the given uniform paths.
	 */
	private void removeInverseMappings(Collection<String> uniformPaths) throws StorageException {
		Set<String> oldMethods = new HashSet<>();
		// Files with no stored entry yield null values and are skipped; their methods contribute
		// nothing to remove.
		for (byte[] value : store.getWithStrings(makeFileKeys(uniformPaths))) {
			if (value != null) {
				oldMethods.addAll(StorageUtils.deserializeStringList(value));
			}
		}

		store.removeWithStrings(makeMethodKeys(oldMethods));
	}

	/** Removes all methods assigned to the given uniform paths. */
	public void removeFiles(Collection<String> uniformPaths)
			throws StorageException {
		removeInverseMappings(uniformPaths);
		// The file keys are removed after the inverse mappings because removeInverseMappings reads
		// them to find which method keys to drop.
		store.removeWithStrings(makeFileKeys(uniformPaths));
	}

	/** Returns all methods for the given uniform path. */
	public List<String> getMethodsForFile(String uniformPath) throws StorageException {
		return StorageUtils.deserializeStringList(store.getWithString(makeFileKey(uniformPath)));
	}

	/** Returns the file path for the given method. */
	public String getFileForMethod(String method) throws StorageException {
		return StringUtils.bytesToString(store.getWithString(makeMethodKey(method)));
	}

	/** Returns all file paths for the given methods. */
	public List<String> getFilesForMethods(List<String> methods) throws StorageException {
		List<byte[]> values = store.getWithStrings(makeMethodKeys(methods));
		List<String> result = new ArrayList<>();
		for (byte[] value : values) {
			// Results keep the order of the given methods, one entry per method, including methods
			// with no stored file.
			result.add(StringUtils.bytesToString(value));
		}
		return result;
	}

	/** Makes keys for the given uniform paths. */
	private static List<String> makeFileKeys(Collection<String> uniformPaths) {
		return IndexUtils.prefixAll(uniformPaths, FILE_PREFIX);
	}

	/** Makes a key for the given uniform path. */
	private static String makeFileKey(String uniformPath) {
		return FILE_PREFIX + uniformPath;
	}

	/** Makes keys for the given method names. */
	private static List<String> makeMethodKeys(Collection<String> methods) {
		return IndexUtils.prefixAll(methods, METHOD_PREFIX);
	}

	/** Makes a key for the given method name. */
	private static String makeMethodKey(String method) {
		return METHOD_PREFIX + method;
	}

	/** Extracts the method names from those delta keys that denote methods. */
	public static List<String> getMethodKeysFromDelta(List<String> deltaKeys) {
		List<String> result = new ArrayList<>();
		for (String deltaKey : deltaKeys) {
			// Delta keys without the method prefix are file keys and are skipped.
			if (deltaKey.startsWith(METHOD_PREFIX)) {
				result.add(StringUtils.stripPrefix(deltaKey, METHOD_PREFIX));
			}
		}
		return result;
	}

	/**
	 * Returns a list of all known method names.
	 */
	public List<String> getAllMethods() throws StorageException {
		List<String> result = new ArrayList<>();

		store.scan(METHOD_PREFIX, new IKeyValueCallback() {
			@Override
			public void callback(byte[] key, byte[] value) {
				// The callback may be invoked concurrently by the store scan, so adding to the
				// shared list is synchronized.
				synchronized (result) {
					result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), METHOD_PREFIX));
				}
			}
		});
		return result;
	}

	// Returns the part after the separator, e.g. "Foo.bar" gives "bar".
	public static String getMethodName(String methodSignature) {
		return StringUtils.getLastPart(methodSignature, TYPE_METHOD_SEPARATOR);
	}

	// Returns the part before the last separator, e.g. "Foo.bar" gives "Foo".
	public static String getMethodType(String methodSignature) {
		int separatorIndex = methodSignature.lastIndexOf(TYPE_METHOD_SEPARATOR);
		if (separatorIndex < 0) {
			return StringUtils.getFirstPart(methodSignature, TYPE_METHOD_SEPARATOR);
		}
		return methodSignature.substring(0, separatorIndex);
	}

}
