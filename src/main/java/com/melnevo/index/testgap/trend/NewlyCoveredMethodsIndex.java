package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores all methods that became newly covered in a commit, grouped by partition.
 *
 * <p>
 * <b>Important:</b> No guarantee is made to be able to distinguish multiple entries uploaded at the same commit, even
 * if the uploaded partition is the same. For example, this can happen for initial coverage uploads.
 */
@Index(name = NewlyCoveredMethodsIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class NewlyCoveredMethodsIndex extends SerializationBasedValueIndexBase<ArrayList<MethodLocation>>
        implements IRollbackableIndex, IProjectIndex {

    /** Name of this index */
    public static final String INDEX_NAME = "newly-covered-methods";

    /** Separator between different parts of the key */
    private static final String KEY_SEPARATOR = "#!#";

    /** Constructor. */
    public NewlyCoveredMethodsIndex(IStore store) {
        super(store);
    }

    /** Returns a key for a given branch, timestamp, suffix and partition */
    private static String makeKey(CommitDescriptor commit, String partition, byte[] suffix) {
        // Keys sort by branch, then timestamp as decimal text, then partition; reads and rollback
        // scan by the branch and timestamp prefix.
        return commit.getBranchName() + KEY_SEPARATOR + commit.getTimestamp() + KEY_SEPARATOR + partition
                + KEY_SEPARATOR + StringUtils.encodeAsHex(suffix);
    }

    /** Stores the given set of methods as new coverage at the given commit and partition. */
    public void storeMethodsAsNewlyCovered(CommitDescriptor commit, String partition,
            List<MethodLocation> newlyCoveredMethods) throws StorageException {
        // The key suffix is an MD5 over the methods' string forms in list order, so storing the
        // same list twice at one commit and partition overwrites one entry, while a different list
        // or order adds a second entry.
        MessageDigest md5 = Digester.getMD5();
        newlyCoveredMethods.forEach(method -> md5.update(StringUtils.stringToBytes(method.toString())));
        byte[] suffix = md5.digest();

        setValue(makeKey(commit, partition, suffix), new ArrayList<>(newlyCoveredMethods));
    }

    /** Reads the newly covered methods for a given commit and partitions from the index. */
    public Set<MethodLocation> getNewlyCoveredMethodLocations(CommitDescriptor commit, List<String> partitions)
            throws StorageException {
        String prefix = commit.getBranchName() + KEY_SEPARATOR + commit.getTimestamp() + KEY_SEPARATOR;
        Set<String> partitionSet = new HashSet<>(partitions);
        Set<MethodLocation> result = new HashSet<>();

        ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
            @Override
            protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
                // The partition is the text after the branch and timestamp prefix up to the next
                // separator; a partition containing the separator would be cut short here.
                String partition = StringUtils.bytesToString(key).substring(prefix.length()).split(KEY_SEPARATOR, 2)[0];
                if (partitionSet.contains(partition) && value != null) {
                    result.addAll(byteArrayToValue(value));
                }
            }
        };
        store.scan(prefix, callback);
        // Storage errors raised inside the callback are only collected there and rethrown now,
        // after the scan ends.
        callback.throwCaughtException();
        return result;
    }

    @Override
    public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
        ArrayList<byte[]> toDelete = new ArrayList<>();

        for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
            String branch = branchAndTimestamp.getKey();
            long timestamp = branchAndTimestamp.getValue();

            // Scanning starts at the key text for timestamp + 1, so entries at the rollback
            // timestamp itself are kept.
            byte[] beginKey = StringUtils.stringToBytes(branch + KEY_SEPARATOR + (timestamp + 1) + KEY_SEPARATOR);
            KeyCollectingCallback callback = new KeyCollectingCallback(toDelete);
            // The scan ends at the end of the branch prefix, so every later key of that branch is
            // removed; timestamps are compared as text here, not as numbers.
            byte[] endKey = StorageUtils.generatePrefixEndKey(StringUtils.stringToBytes(branch + KEY_SEPARATOR));
            store.scanKeys(beginKey, endKey, callback);
        }

        // All keys are gathered for every branch first and removed in one call.
        store.remove(toDelete);
    }

}
