package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;

/**
 * Index for Simulink data dictionary information.
 */
@Index(name = SimulinkDataDictionaryIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
        EStorageOption.BRANCHED})
public class SimulinkDataDictionaryIndex extends IndexBase implements IProjectIndex {

    /** The index name. */
    public static final String INDEX_NAME = "simulink-data-dict";

    /** Prefix for uniform paths (for keeping track of updated resources) */
    private static final byte[] DATA_DICT_UNIFORM_PATH_KEY_PREFIX = new byte[] { 1 };

    /** Prefix for bus definitions */
    private static final byte[] DATA_DICT_BUS_NAME_KEY_PREFIX = new byte[] { 2 };

    /** Prefix for bus types, if different from <code>DATA_DICT_BUS_NAME_KEY_PREFIX</code> */
    private static final byte[] DATA_DICT_BUS_TYPE_KEY_PREFIX = new byte[] { 3 };

    /** Cache for all bus names to typed signals */
    private final Map<String, List<SimulinkBusElement>> busNamesToSignalsCache = new HashMap<>();

    /** Constructor */
    public SimulinkDataDictionaryIndex(IStore store) {
        super(store);
    }

    /** Adds (or updates) a new Data Dictionary */
    public void addOrUpdateDataDictionaryFile(String uniformPath,
            PairList<String, List<SimulinkBusElement>> busSignals) throws StorageException {
        // Any write can change bus definitions or types, so the whole cache is dropped rather than
        // patched; the next lookup rebuilds it.
        busNamesToSignalsCache.clear();
        // Clear signals from existing version
        deleteDataDictionaryFile(uniformPath);

        // Remember the bus names defined by this file
        store.put(makeDataDictionaryUniformPathKey(uniformPath), StorageUtils
                .serialize(new ArrayList<>(busSignals.extractFirstList())));

        // Setup data dictionary signals
        PairList<byte[], byte[]> keyToValues = new PairList<>();
        // Two bus names that are equal across different files map to the same key, so the last
        // written file wins and deleting either file removes the shared entry.
        for (Pair<String, List<SimulinkBusElement>> pair : busSignals) {
            keyToValues.add(makeDataDictionaryBusNameKey(pair.getFirst()),
                    StorageUtils.serialize(new ArrayList<>(pair.getSecond())));

            // The type key is per element name, not per bus, so equal element names in different
            // buses overwrite each other's type.
            for (SimulinkBusElement busElement : pair.getSecond()) {
                keyToValues.add(makeDataDictionaryBusTypeKey(busElement.getName()),
                        StorageUtils.serialize(busElement.getDataType()));
            }
        }
        // All bus and type entries go in one batched put after the path key, so a delete always
        // finds the names needed to clean them up.
        store.put(keyToValues);
    }

    private void deleteDataDictionaryFile(String uniformPath) throws StorageException {
        byte[] dataDictionaryUniformPathKey = makeDataDictionaryUniformPathKey(uniformPath);
        List<String> busNames = StorageUtils.deserialize(store.get(dataDictionaryUniformPathKey));
        // A null list means the path was never indexed, so there is nothing to remove.
        if (busNames == null) {
            return;
        }
        // Type keys were written for element names, so they are collected from the stored bus
        // definitions before those are removed.
        List<byte[]> typeKeys = new ArrayList<>();
        for (String busName : busNames) {
            List<SimulinkBusElement> busElements = StorageUtils
                    .deserialize(store.get(makeDataDictionaryBusNameKey(busName)));
            if (busElements != null) {
                for (SimulinkBusElement busElement : busElements) {
                    typeKeys.add(makeDataDictionaryBusTypeKey(busElement.getName()));
                }
            }
        }
        store.remove(CollectionUtils.map(busNames, SimulinkDataDictionaryIndex::makeDataDictionaryBusNameKey));
        store.remove(typeKeys);
        store.remove(dataDictionaryUniformPathKey);
    }

    /** Removes the indexed information based on the data dictionary files */
    public void deleteDataDictionaryFiles(List<String> uniformPaths) throws StorageException {
        // Cleared before deleting so later lookups never serve buses from removed files.
        busNamesToSignalsCache.clear();
        for (String path : uniformPaths) {
            deleteDataDictionaryFile(path);
        }
    }

    /**
     * Returns a list of (typed) signals for a given bus name. The bus is identified by its primary type.<br>
     * Signals are part of the bus and can have a base type (e.g., uint32) or more structured buses[1], thus the
     * intermediate {@link SimulinkBusElement}.<br>
     * Using the result, all signals can be derived, including their bus paths[2] and data types[3].
     * <ol>
     * <li>e.g., {@code struct struct2 {<br>
     * uint8 data2;<br>
     * };<br>
     * <br>
     * Bus InnerBus {<br>
     * uint32 data1;<br>
     * struct2 data3;<br>
     * };<br>
     * <br>
     * Bus OuterBus {<br>
     * InnerBus data;<br>
     * single data2;<br>
     * };}</li>
     * <li>e.g.,
     * <code>data.data3.data2(uint8)</code> or <code>data.data1(uint32)</code> or <code>data2(single)</code></li>
     * <li>uint8, uint32, or single</li>
     * </ol>
     */
    public List<SimulinkBusElement> getSignalsOnBus(String busName) throws StorageException {
        // An empty cache is treated as not filled, so with no indexed buses every call rescans the
        // store.
        if (busNamesToSignalsCache.isEmpty()) {
            fillCache();
        }

        List<SimulinkBusElement> results;

        if ((results = busNamesToSignalsCache.get(busName)) != null) {
            return results;
        }

        // Fallback for a name that is not a bus itself: its stored type is looked up as a bus name
        // instead.
        String busType = StorageUtils.deserialize(store.get(makeDataDictionaryBusTypeKey(busName)));
        if ((results = busNamesToSignalsCache.get(busType)) != null) {
            return results;
        }
        // An unknown bus yields a single element with its own name and a null type, never an empty
        // list.
        return Collections.singletonList(new SimulinkBusElement(busName, null));
    }

    /**
     * Fills the <code>busNamesToSignalsCache</code> with the full signal information for all buses defined in the
     * currently indexed data dictionaries.
     */
    private void fillCache() throws StorageException {
        PairList<byte[], byte[]> busNameEntries = store
                .getEntriesStartingWith(StringUtils.bytesToString(DATA_DICT_BUS_NAME_KEY_PREFIX));
        // Drops the one-byte prefix from each key to get the bus name; this relies on the prefix
        // being exactly one byte long.
        List<String> allKeys = CollectionUtils.map(busNameEntries.getFirstList(), value -> StringUtils
                .bytesToString(Arrays.copyOfRange(value, 1, value.length)));
        for (String key : allKeys) {
            busNamesToSignalsCache.put(key, getSignalsOnBusForCache(key));
        }
    }

    private List<SimulinkBusElement> getSignalsOnBusForCache(String busName) throws StorageException {
        List<SimulinkBusElement> results = new ArrayList<>();
        String busType = StorageUtils.deserialize(store.get(makeDataDictionaryBusTypeKey(busName)));
        // The bus name is the root of every produced signal path, for example
        // "OuterBus.data(InnerBus).data1(uint32)".
        getSignalsOnBusForCache(new SimulinkBusElement(busName, busType), busName, results);
        return results;
    }

    private void getSignalsOnBusForCache(SimulinkBusElement busElement, String signalNameSoFar,
            List<SimulinkBusElement> results) throws StorageException {
        List<SimulinkBusElement> busElements = getBusElementsOnBus(busElement);

        // No definition under the name or the type means a leaf, so the accumulated path becomes
        // one signal with the leaf's type.
        if (busElements == null) {
            results.add(new SimulinkBusElement(signalNameSoFar, busElement.getDataType()));
            return;
        }

        // The recursion has no cycle check, so a bus that contains itself directly or indirectly
        // recurses until the stack overflows.
        for (SimulinkBusElement entryName : busElements) {
            getSignalsOnBusForCache(entryName,
                    signalNameSoFar + "." + entryName.getName() + "(" + entryName.getDataType() + ")", results);
        }
    }

    private List<SimulinkBusElement> getBusElementsOnBus(SimulinkBusElement busElement) throws StorageException {
        List<SimulinkBusElement> busElements = StorageUtils
                .deserialize(store.get(makeDataDictionaryBusNameKey(busElement.getName())));
        // An element name is tried first as a bus; only when that fails is its data type used, for
        // example element "data" with type "InnerBus".
        if (busElements == null && busElement.getDataType() != null) {
            busElements = StorageUtils.deserialize(store.get(makeDataDictionaryBusNameKey(busElement.getDataType())));
        }
        return busElements;
    }

    /** Creates the byte key which is used to store the bus names defined in a data dictionary file */
    private static byte[] makeDataDictionaryUniformPathKey(String uniformPath) {
        return ByteArrayUtils.concat(DATA_DICT_UNIFORM_PATH_KEY_PREFIX, StringUtils.stringToBytes(uniformPath));
    }

    /** Creates the byte key which is used to store the busName to signal (bus) mapping */
    private static byte[] makeDataDictionaryBusNameKey(String busName) {
        return ByteArrayUtils.concat(DATA_DICT_BUS_NAME_KEY_PREFIX, StringUtils.stringToBytes(busName));
    }

    /** Creates the byte key which is used to store the name to data type mapping */
    private static byte[] makeDataDictionaryBusTypeKey(String busName) {
        return ByteArrayUtils.concat(DATA_DICT_BUS_TYPE_KEY_PREFIX, StringUtils.stringToBytes(busName));
    }
}
