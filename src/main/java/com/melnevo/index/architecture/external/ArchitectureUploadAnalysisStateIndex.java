package com.melnevo.index.architecture.external;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Remembers whether a given architecture has been added/deleted in a particular
 * commit.
 */
@Index(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class ArchitectureUploadAnalysisStateIndex
        extends SerializationBasedValueIndexBase<ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType>
        implements IProjectIndex, IRollbackableIndex {

    // Separates branch, uniform path and timestamp in a key, as "branch#-#path#-#timestamp". A
    // branch or path that itself contains this delimiter makes splitKey return the wrong parts.
    private static final String KEY_DELIMITER = "#-#";
    public static final String INDEX_NAME = "architecture-upload-state";

    /** Constructor */
    public ArchitectureUploadAnalysisStateIndex(IStore store) {
        super(store);
    }

    /** The type of the upload in this entry. */
    @ExportToJavaScript
    public enum EArchitectureUploadType {
        /** An architecture added in a commit. */
        ADD,
        /** An architecture deleted in a commit. */
        DELETE
    }

    /** Removes a value for a given path and a given commit descriptor. */
    public void removeValue(String uniformPath, CommitDescriptor commit) throws StorageException {
        super.removeValue(createKey(uniformPath, commit));
    }

    /** Sets the type of upload for a given uniform path and commit descriptor. */
    public void setValue(String uniformPath, CommitDescriptor commit, EArchitectureUploadType value)
            throws StorageException {
        super.setValue(createKey(uniformPath, commit), value);
    }

    /** Gets the type of upload for a given uniform path and commit descriptor. */
    public EArchitectureUploadType getValue(String uniformPath, CommitDescriptor commit) throws StorageException {
        return getValue(createKey(uniformPath, commit));
    }

    /** Splits up a key. */
    public static Pair<String, CommitDescriptor> splitKey(String key) {
        // String.split treats the delimiter as a regular expression; "#-#" holds no special
        // characters, so it matches literally.
        String[] parts = key.split(KEY_DELIMITER);
        // Key order is branch, path, timestamp, so parts[1] is the path and parts[0] the branch. A
        // non-numeric last part throws NumberFormatException.
        return new Pair<>(parts[1], new CommitDescriptor(parts[0], Long.valueOf(parts[2])));
    }

    /** Creates the key used to identify an upload. */
    public static String createKey(String uniformPath, CommitDescriptor commit) {
        // Branch comes first so that all entries of a branch share a prefix for
        // getEntriesStartingWith.
        return commit.getBranchName() + KEY_DELIMITER + uniformPath + KEY_DELIMITER + commit.getTimestamp();
    }

    /** Returns all stored entries for a given branch. */
    public PairList<String, EArchitectureUploadType> getAllEntriesForBranch(String branch) throws StorageException {
        // The trailing delimiter keeps branch "main" from also matching keys of a branch such as
        // "main2".
        return getEntriesStartingWith(branch + KEY_DELIMITER);
    }

    /**
     * Removes all values stored on the commit's branch with a timestamp before or
     * at the commit's timestamp.
     */
    public void removeAllEntriesBeforeOrAt(CommitDescriptor commit) throws StorageException {
        // Keys are collected first and removed in one call after the loop, so the store is not
        // changed while its entries are being iterated.
        ArrayList<String> toRemove = new ArrayList<>();
        for (Pair<String, EArchitectureUploadType> entry : getEntriesStartingWith(
                commit.getBranchName() + KEY_DELIMITER)) {
            Pair<String, CommitDescriptor> keyComponents = splitKey(entry.getFirst());
            // Inclusive, so an entry at exactly the commit's timestamp is removed too. For
            // example, with a commit at 100, entries at 90 and 100 go and one at 110 stays.
            if (keyComponents.getSecond().getTimestamp() <= commit.getTimestamp()) {
                toRemove.add(entry.getFirst());
            }
        }
        removeValues(toRemove);
    }

    // Removes entries of the given branch that are strictly newer than the timestamp. Unlike
    // removeAllEntriesBeforeOrAt, this scans the keys of every branch and filters by branch name.
    public void rollbackTo(String branch, long timestamp) throws StorageException {
        List<String> keys = getAllKeys();
        List<String> keysToBeRemoved = new ArrayList<>();
        for (String key : keys) {
            CommitDescriptor keyCommit = splitKey(key).getSecond();
            if (keyCommit.getTimestamp() > timestamp && keyCommit.getBranchName().equals(branch)) {
                keysToBeRemoved.add(key);
            }
        }
        removeValues(keysToBeRemoved);
    }

    @Override
    public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
        // Each branch is rolled back on its own, so an empty map removes nothing.
        for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
            rollbackTo(entry.getKey(), entry.getValue());
        }
    }

}
