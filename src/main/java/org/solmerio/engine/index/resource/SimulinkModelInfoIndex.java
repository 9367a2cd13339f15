package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.SimulinkModelInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Index for {@link SimulinkModelInfo} instances.
 */
@Index(name = SimulinkModelInfoIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class SimulinkModelInfoIndex extends IndexBase implements IProjectIndex {

    /** The index name. */
    public static final String INDEX_NAME = "simulink-model-info";

    /** The key separator byte. */
    private static final byte[] SEPARATOR = { 1 };

    /** The key prefix for model info keys. */
    private static final byte[] MODEL_INFO_KEY_PREFIX = { 2 };

    /** The key prefix for model name keys. */
    private static final byte[] MODEL_NAME_KEY_PREFIX = { 3 };

    /** The key prefix for block ID keys. */
    private static final byte[] BLOCK_ID_KEY_PREFIX = { 4 };

    /** Constructor */
    public SimulinkModelInfoIndex(IStore store) {
        super(store);
    }

    /**
     * Adds or updates a model in the index. The previous content (if any) is discarded. If model is a <code>null</code>
     * value, the old entry will still be deleted.
     */
    public void addOrUpdateModel(String uniformPath, SimulinkModel model) throws StorageException {
        // Old keys are derived from the stored info, so removal must run before the new info
        // overwrites it.
        removeByUniformPaths(Collections.singletonList(uniformPath));

        // A null model acts as a pure delete.
        if (model == null) {
            return;
        }

        SimulinkModelInfo info = new SimulinkModelInfo(model);

        PairList<byte[], byte[]> data = new PairList<>();
        data.add(makeModelInfoKey(uniformPath), StorageUtils.serialize(info));
        // Value is only a marker; the information lives in the key, which encodes name and path so
        // lookups scan by prefix.
        data.add(makeModelNameKey(uniformPath, info.getModelName()), SEPARATOR);
        for (String id : info.getBlockIds()) {
            data.add(makeBlockIdKey(uniformPath, id), SEPARATOR);
        }

        store.put(data);
    }

    /** Removes the contents from the index that originate from the resources with the supplied uniform paths. */
    public void removeByUniformPaths(List<String> uniformPaths) throws StorageException {
        List<byte[]> pathsToDelete = new ArrayList<>();
        for (String uniformPath : uniformPaths) {
            SimulinkModelInfo modelInfo = loadModelInfo(uniformPath);
            // Paths without stored info have no derived keys to remove.
            if (modelInfo == null) {
                continue;
            }

            pathsToDelete.add(makeModelInfoKey(uniformPath));
            pathsToDelete.add(makeModelNameKey(uniformPath, modelInfo.getModelName()));
            // The name and block keys are rebuilt from the stored info, so they match exactly the
            // keys written when it was added.
            pathsToDelete.addAll(CollectionUtils.map(modelInfo.getBlockIds(), id -> makeBlockIdKey(uniformPath, id)));
        }

        // Skips the store call when none of the paths were indexed.
        if (!pathsToDelete.isEmpty()) {
            store.remove(pathsToDelete);
        }
    }

    /**
     * Loads the {@link SimulinkModelInfo} instance for the supplied uniform path. The result is <code>null</code> if the
     * path does not exist in the index.
     */
    private SimulinkModelInfo loadModelInfo(String uniformPath) throws StorageException {
        return StorageUtils.deserialize(store.get(makeModelInfoKey(uniformPath)));
    }

    /** Creates the byte key which is used to store the {@link SimulinkModelInfo} for the given uniform path. */
    private static byte[] makeModelInfoKey(String uniformPath) {
        return ByteArrayUtils.concat(MODEL_INFO_KEY_PREFIX, StringUtils.stringToBytes(uniformPath));
    }

    /** Creates the byte key used to store the model name to uniform path mapping. */
    private static byte[] makeModelNameKey(String uniformPath, String modelName) {
        // Layout is prefix, name, separator byte, path. A name that itself contains the separator
        // byte can match a longer name's prefix scan.
        return ByteArrayUtils.concat(MODEL_NAME_KEY_PREFIX, StringUtils.stringToBytes(modelName), SEPARATOR,
                StringUtils.stringToBytes(uniformPath));
    }

    /** Creates the byte key which is used to store the block ID to uniform path mapping. */
    private static byte[] makeBlockIdKey(String uniformPath, String blockId) {
        return ByteArrayUtils.concat(BLOCK_ID_KEY_PREFIX, StringUtils.stringToBytes(blockId), SEPARATOR,
                StringUtils.stringToBytes(uniformPath));
    }

    /**
     * Retrieves the uniform paths of all models with the supplied model name. There is <b>no</b> guarantee that this
     * list contains exactly one element. It should therefore almost never be used directly.
     */
    public List<String> getUniformPathsForModelName(String modelName) throws StorageException {
        // The trailing separator keeps "A" from matching keys for "AB".
        return scanUniformPathKeys(
                ByteArrayUtils.concat(MODEL_NAME_KEY_PREFIX, StringUtils.stringToBytes(modelName), SEPARATOR));
    }

    /**
     * Helper method to determine the model uniform path for a given model name. This method should be used with care,
     * as the retrieval of multiple values might indicate inconsistencies in the project resource tree.
     */
    public Optional<String> getUniqueUniformPathForModelName(String modelName, ILogger logger) throws StorageException {
        List<String> uniformPaths = getUniformPathsForModelName(modelName);
        if (uniformPaths.isEmpty()) {
            logger.warn("No model uniform path found for model name " + modelName);
            return Optional.empty();
        }
        // Ambiguity is treated like absence, so callers never get an arbitrary path.
        if (uniformPaths.size() > 1) {
            logger.warn("Multiple model uniform paths found for model name " + modelName + ": " + uniformPaths);
            return Optional.empty();
        }
        return Optional.of(uniformPaths.get(0));
    }

    /** Retrieves the uniform paths of all models with the supplied block ID. */
    public List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
        return scanUniformPathKeys(
                ByteArrayUtils.concat(BLOCK_ID_KEY_PREFIX, StringUtils.stringToBytes(blockId), SEPARATOR));
    }

    /**
     * Scans keys for the supplied prefix and returns the uniform path following it.
     */
    private List<String> scanUniformPathKeys(byte[] prefix) throws StorageException {
        // Synchronized because the scan callback may be invoked from several threads.
        List<String> result = Collections.synchronizedList(new ArrayList<>());
        store.scanKeys(prefix, (key, value) -> {
            // Strips prefix, name and separator, leaving only the uniform path.
            result.add(StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length)));
        });
        return result;
    }

    /** Returns the information objects for all requested model uniform paths. */
    public List<SimulinkModelInfo> getModelInfos(List<String> uniformPaths) throws StorageException {
        List<byte[]> keys = CollectionUtils.map(uniformPaths, SimulinkModelInfoIndex::makeModelInfoKey);
        List<byte[]> values = store.get(keys);
        // Values come back in key order; a path that was never indexed yields a null entry in the
        // result.
        return CollectionUtils.mapWithException(values, serialized -> StorageUtils.deserialize(serialized));
    }
}
