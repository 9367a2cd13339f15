package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index maintaining the latest ImpactReason for every test in the testwise coverage.
 */
@Index(name = ImpactedTestsIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ImpactedTestsIndex extends PartitionIndexBase implements IProjectIndex {

    /** The index name. */
    public static final String INDEX_NAME = "impacted-tests";

    /** Constructor. */
    public ImpactedTestsIndex(IStore store) {
        super(store);
    }

    /** Insert or replace the {@link ImpactReason} for multiple tests. */
    /* package */ void insertOrReplaceImpactedTests(Map<PartitionAndTest, ImpactReason> impactedTests)
            throws StorageException {
        PairList<String, byte[]> entries = new PairList<>();
        for (Map.Entry<PartitionAndTest, ImpactReason> impactedTestEntry : impactedTests.entrySet()) {
            PartitionAndTest test = impactedTestEntry.getKey();
            // One key per partition and test path, so a test's later reason replaces the former
            // one.
            entries.add(makeKey(test.getPartition(), test.getUniformPath()),
                    StorageUtils.serialize(impactedTestEntry.getValue()));
        }
        store.putWithStrings(entries);
    }

    /** Get a map from all impacted tests to their {@link ImpactReason}s. */
    public Map<PartitionAndTest, ImpactReason> getAllImpactedTests() throws StorageException {
        Map<PartitionAndTest, ImpactReason> result = new HashMap<>();
        // An empty prefix scans every key. The callback is synchronized because the store may
        // invoke it concurrently and the result map is a plain HashMap.
        store.scan("", new ExceptionHandlingKeyValueCallbackBase() {
            @Override
            public synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
                String keyString = StringUtils.bytesToString(key);
                if (keyString.equals("#-#partition-list#-#")) {
                    // skip the partition list
                    return;
                }
                result.put(convertKeyToPartitionAndTest(keyString),
                        StorageUtils.<ImpactReason>deserialize(value));
            }
        });
        return result;
    }

    /** Remove impacted tests from the index. */
    /* package */ void removeTests(List<PartitionAndTest> tests) throws StorageException {
        List<String> keysToRemove = new ArrayList<>();
        for (PartitionAndTest test : tests) {
            keysToRemove.add(makeKey(test.getPartition(), test.getUniformPath()));
        }
        store.removeWithStrings(keysToRemove);
    }

    /** Remove a list of test keys (partition + test name) from the index. */
    public void removeTestsByKey(List<String> testKeys) throws StorageException {
        store.removeWithStrings(testKeys);
    }

    /**
     * Converts a key in the impacted tests index to a {@link PartitionAndTest}.
     */
    private static PartitionAndTest convertKeyToPartitionAndTest(String key) {
        // Only the first separator splits, so test paths may themselves contain the separator.
        String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
        CCSMAssert.isTrue(parts.length == 2, "Invalid key given " + key);
        return new PartitionAndTest(parts[0], parts[1]);
    }

    /**
     * Converts a list of keys from this index to the list of the corresponding {@link PartitionAndTest}s.
     */
    /* package */ static List<PartitionAndTest> convertKeysToPartitionAndTests(List<String> keys) {
        List<PartitionAndTest> partitionAndTests = new ArrayList<>(keys.size());
        for (String key : keys) {
            // This key is skipped because it is not a partition and test entry.
            if (key.equals("#-#partition-list#-#")) {
                // skip the partition list
                continue;
            }
            partitionAndTests.add(convertKeyToPartitionAndTest(key));
        }
        return partitionAndTests;
    }

}
