package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that stores the method-type pairs of each uniform path and allows
 * to look up the types for a method.
 * 
 */
public class MethodToTypeMappingIndex extends IndexBase {

    /** Name used to register the index. */
    public static final String INDEX_NAME = "method-to-type-map";

    /** Prefix of the keys that store the pairs of a path. */
    private static final String PATH_KEY_PREFIX = "p";

    /** Prefix of the keys that store a single method-type pair. */
    private static final String METHOD_KEY_PREFIX = "m";

    /** Separator between method name and referenced type. */
    private static final String KEY_SEPARATOR = "#-#";

    /**
     * Value stored for the method keys, as all information is contained in the
     * key itself.
     */
    private static final byte[] DUMMY_VALUE = { 1 };

    /** Constructor. */
    public MethodToTypeMappingIndex(IStore store) {
        super(store);
    }

    /**
     *  Sets the types for the given elements. Note that the method-type mapping 
     *  should completely determine the type names of the element, i.e. if an
     *  element is mapped to a type which is not contained in the set, it is effectively 
     *  deleted.
     */
    public void updateEntries(PairList<String, SetMap<String, String>> uniformPathToTypeMethodMap) throws StorageException {
        // Deletions and creations are collected across all paths so the store is touched at most
        // once for removal and once for writing.
        List<String> keysToDelete = new ArrayList<>();
        PairList<String, byte[]> keysToCreate = new PairList<>();
        List<String> pathKeys = makePathKeys(uniformPathToTypeMethodMap.extractFirstList());
        // Values come back in the same order as pathKeys, with null for a path that has no stored
        // entry yet.
        List<byte[]> values = store.getWithStrings(pathKeys);

        for (int i = 0; i < uniformPathToTypeMethodMap.size(); i++) {
            String uniformPath = uniformPathToTypeMethodMap.getFirst(i);
            SetMap<String, String> typeToMethodMap = uniformPathToTypeMethodMap.getSecond(i);
            ArrayList<String> newMethodTypePairs = makeSortedMethodTypePairs(typeToMethodMap);
            // A path seen for the first time yields an empty list, so all its pairs count as new.
            ArrayList<String> storedPairs = getStoredPairs(values.get(i));
            // Both lists are sorted, so plain list equality detects an unchanged path, and that
            // path is skipped without any write.
            if (storedPairs.equals(newMethodTypePairs)) {
                continue;
            }
            // The path key always holds the full current pair list; the method keys below change
            // only by difference.
            keysToCreate.add(pathKeys.get(i), StorageUtils.serialize(newMethodTypePairs));

            // Pairs that disappeared lose their method keys; pairs in both lists are left
            // untouched.
            HashSet<String> removedPairs = CollectionUtils.differenceSet(storedPairs, newMethodTypePairs);
            keysToDelete.addAll(makeMethodKeys(removedPairs, uniformPath));
            HashSet<String> newPairs = CollectionUtils.differenceSet(newMethodTypePairs, storedPairs);
            for (String key : makeMethodKeys(newPairs, uniformPath)) {
                keysToCreate.add(key, DUMMY_VALUE);
            }
        }

        // Deleted and created method keys come from disjoint difference sets, so removing before
        // putting cannot drop a key just created.
        if (!keysToDelete.isEmpty()) {
            store.removeWithStrings(keysToDelete);
        }
        if (!keysToCreate.isEmpty()) {
            store.putWithStrings(keysToCreate);
        }
    }

    /** Gets the stored method-type pairs for a byte[] originating from this index's store */
    private static ArrayList<String> getStoredPairs(byte[] value) throws StorageException {
        if (value == null) {
            return new ArrayList<>();
        }
        return StorageUtils.deserializeStringList(value);
    }

    /**
     * Given a set map from types to methods, collects all (method, type) pairs
     * that occur in it. These pairs are added to a list (with ascending order),
     * separated by {@link #KEY_SEPARATOR}.
     */
    private static ArrayList<String> makeSortedMethodTypePairs(SetMap<String, String> typeToMethodMap) {
        ArrayList<String> list = new ArrayList<>();
        for (String type : typeToMethodMap.getKeys()) {
            for (String method : typeToMethodMap.getCollection(type)) {
                // Pair format is method, separator, type, e.g. "foo" and "a.B" give "foo#-#a.B".
                list.add(method + KEY_SEPARATOR + type);
            }
        }
        // Sorting makes the stored list comparable by equals in updateEntries.
        Collections.sort(list);
        return list;
    }

    /** Removes the given set of elements from the store. */
    public void removeEntries(List<String> uniformPaths) throws StorageException {
        if (uniformPaths.isEmpty()) {
            return;
        }
        List<String> pathKeys = makePathKeys(uniformPaths);
        List<byte[]> values = store.getWithStrings(pathKeys);
        // Values line up with uniformPaths by index; pathKeys grows inside the loop but is not
        // indexed by i, so it ends up holding path keys plus all method keys for one removal call.
        for (int i = 0; i < values.size(); i++) {
            byte[] value = values.get(i);
            if (value == null) {
                continue;
            }
            ArrayList<String> methodTypePairs = StorageUtils.deserializeStringList(value);
            pathKeys.addAll(makeMethodKeys(methodTypePairs, uniformPaths.get(i)));
        }
        store.removeWithStrings(pathKeys);
    }

    private static List<String> makeMethodKeys(Collection<String> methodTypePairs, String uniformPath) {
        List<String> keys = new ArrayList<>();
        for (String methodTypePair : methodTypePairs) {
            // Example key: pair "foo#-#a.B" and path "src/X.java" give "mfoo#-#a.B#-#src/X.java";
            // the value is unused.
            keys.add(METHOD_KEY_PREFIX + methodTypePair + KEY_SEPARATOR + uniformPath);
        }
        return keys;
    }

    private static List<String> makePathKeys(List<String> uniformPaths) {
        List<String> keys = new ArrayList<>();
        for (String path : uniformPaths) {
            keys.add(PATH_KEY_PREFIX + path);
        }
        return keys;
    }

    /** Gets all types that are stored for the given method. */
    public Set<String> getTypesForMethod(String methodName) throws StorageException {
        Set<String> result = new HashSet<>();
        // The separator is part of the prefix so that a scan for "foo" does not also match keys of
        // "foobar".
        String scanPrefix = METHOD_KEY_PREFIX + methodName + KEY_SEPARATOR;
        store.scanKeys(StringUtils.stringToBytes(scanPrefix), new IKeyValueCallback() {
            @Override
            public void callback(byte[] key, byte[] value) {
                String entry = StringUtils.bytesToString(key);
                // After the prefix the key reads "type#-#path"; the limit of 2 keeps the type in
                // the first part.
                String type = entry.substring(scanPrefix.length()).split(KEY_SEPARATOR, 2)[0];
                result.add(type);
            }
        });

        return result;
    }

    /** Gets the map from elements to their type to method map. */
    public Map<String, SetMap<String, String>> getPathToTypeMethodMap(List<String> uniformPaths) throws StorageException {
        Map<String, SetMap<String, String>> result = new HashMap<>();
        List<byte[]> values = store.getWithStrings(makePathKeys(uniformPaths));
        for (int i = 0; i < uniformPaths.size(); i++) {
            SetMap<String, String> typeMethodMap = new SetMap<>();
            for (String pair : getStoredPairs(values.get(i))) {
                // Splits at the first separator only: method before it, type after it.
                String[] methodAndType = pair.split(KEY_SEPARATOR, 2);
                // The SetMap is keyed by type, the reverse of the stored pair order.
                typeMethodMap.add(methodAndType[1], methodAndType[0]);
            }
            // Paths without stored pairs still get an entry, mapped to an empty SetMap.
            result.put(uniformPaths.get(i), typeMethodMap);
        }
        return result;
    }
}
