package com.melnevo.index.audit.analysis.xclones;

import java.util.List;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * An index to store external clones.
 *
 */
@Index(name = ExternalXCloneIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED })
public class ExternalXCloneIndex extends IndexBase implements IProjectIndex {

    /**
     * The index ID.
     */
    public static final String INDEX_NAME = "ext-x-clones";

    /**
     * The key for status.
     */
    private static final String STATUS_KEY = "status";

    /**
     * The prefix for clone classes. Each external clone with the ID (as returned by {@link ExternalXCloneClass#getId()}
     * will be stored under <code>CLONE_KEY_PREFIX + ID</code>.
     */
    private static final byte[] CLONE_KEY_PREFIX = new byte[] { 'c' };

    /**
     * Create a new instance.
     */
    public ExternalXCloneIndex(IStore store) {
        // NO_ROLLBACK storage means the status and clone entries written here are kept as they are
        // rather than being rolled back with other index data.
        super(store);
    }

    /**
     * Get the current status or a default status if no status is set.
     */
    public ExternalXCloneStatus getStatus() throws StorageException {
        // The status lives under a string key, separate from the clone entries, which all start
        // with the single prefix byte.
        byte[] value = store.getWithString(STATUS_KEY);
        if (value == null) {
            // A fresh default status is returned when nothing is stored, and it is not written
            // back to the store.
            return new ExternalXCloneStatus("No detection scheduled");
        }

        // The stored bytes must come from updateStatus, because they are cast straight back to
        // ExternalXCloneStatus.
        return (ExternalXCloneStatus) StorageUtils.deserialize(value);
    }

    /**
     * Update current status.
     */
    public void updateStatus(ExternalXCloneStatus status) throws StorageException {
        // Each call overwrites the previous status entirely.
        store.putWithString(STATUS_KEY, StorageUtils.serialize(status));
    }

    /**
     * Add a clone class to the index.
     *
     * @param cloneClass the clone class to add
     * @throws StorageException if the clone cannot be added
     */
    public void addCloneClass(ExternalXCloneClass cloneClass) throws StorageException {
        // Clone classes with the same ID share a key, so a later class replaces an earlier one.
        store.put(makeCloneKey(cloneClass.getId()), StorageUtils.serialize(cloneClass));
    }

    /**
     * Gets all clone classes in the external index.
     *
     * @return all clone classes in the index.
     * @throws StorageException if the store throws an exception
     */
    public List<ExternalXCloneClass> getAllCloneClasses() throws StorageException {
        ResultListCallback<ExternalXCloneClass> callback = new ResultListCallback<>();
        // The scan collects every entry whose key starts with the prefix.
        store.scan(CLONE_KEY_PREFIX, callback);

        return callback.getResultOrThrowException();
    }

    /**
     * Create a key for storing a clone class.
     */
    private static byte[] makeCloneKey(int id) {
        // The key is the prefix followed by the int bytes of the ID, for example ID 5 gives the
        // prefix byte then four bytes for 5. All clone keys therefore have the same length.
        return (ByteArrayUtils.concat(CLONE_KEY_PREFIX, ByteArrayUtils.intToByteArray(id)));
    }

    /**
     * Removes all clones from the index.
     *
     * @throws StorageException if the store fails
     */
    public void clearClones() throws StorageException {
        // Only the clone entries are removed by prefix; the status stays under its own key.
        store.removeByPrefix(CLONE_KEY_PREFIX);
    }
}
