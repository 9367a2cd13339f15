package org.solmerio.engine.persistence.store.profiler;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Statistics about a (possibly aggregated) store operation. */
@IndexValueClass
public class StoreOperationStatistics implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Duration of the operation, in nanoseconds. */
    private long operationDurationNanos;

    /** How many keys were requested by the operation. */
    private long keysInOperation;

    /** How many bytes of values were read in the operation. */
    private long valueBytesRead;

    /** How many bytes of keys were read in the operation. */
    private long keyBytesRead;

    /** How often the operation was executed. */
    private long numberOfOperationInvocations;

    /** Constructor. */
    public StoreOperationStatistics(long durationNanos, long keysInOperation, long valueBytesRead,
            long numberOfOperationInvocations, long keyBytesRead) {
        // Parameter order differs from field order: invocation count comes before key bytes, so
        // callers must pass them in that sequence.
        this.operationDurationNanos = durationNanos;
        this.keysInOperation = keysInOperation;
        this.valueBytesRead = valueBytesRead;
        this.numberOfOperationInvocations = numberOfOperationInvocations;
        this.keyBytesRead = keyBytesRead;
    }

    /** Copy constructor. */
    public StoreOperationStatistics(StoreOperationStatistics old) {
        this(old.operationDurationNanos, old.keysInOperation, old.valueBytesRead,
                old.numberOfOperationInvocations,
                old.keyBytesRead);
    }

    /** Combine and aggregate statistics. */
    public StoreOperationStatistics aggregate(StoreOperationStatistics other) {
        // Mutates and returns this, as required by the merge in the profiler, which keeps the
        // returned instance as the stored value.
        keysInOperation += other.keysInOperation;
        valueBytesRead += other.valueBytesRead;
        numberOfOperationInvocations += other.numberOfOperationInvocations;
        keyBytesRead += other.keyBytesRead;

        // Durations add up per call, so overlapping concurrent calls can sum to more than
        // wall-clock time; e.g. two parallel 5 ms reads give 10 ms.
        operationDurationNanos += other.operationDurationNanos;
        return this;
    }

    /**
     * Get the duration of the storage system operation in milliseconds. See {@link #operationDurationNanos} for the raw
     * values.
     */
    public long getOperationDurationMs() {
        // Only the millisecond view is exposed; the conversion is done by the profiler base, so
        // small totals may show as zero.
        return StorageProfiler.toMilliseconds(operationDurationNanos);
    }

    /** See field. */
    public long getKeyBytesRead() {
        return keyBytesRead;
    }

    /** See field. */
    public long getKeysInOperation() {
        return keysInOperation;
    }

    /** See field. */
    public long getValueBytesRead() {
        return valueBytesRead;
    }

    /** See field. */
    public long getNumberOfOperations() {
        return numberOfOperationInvocations;
    }
}
