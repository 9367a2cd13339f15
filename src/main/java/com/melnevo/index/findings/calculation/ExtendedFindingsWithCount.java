package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.common.base.Preconditions;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the non-excluded {@link ExtendedTrackedFinding findings} and the number of findings that were excluded by
 * blacklisting, counted separately for false positives and tolerated findings, each split by whether the approval
 * status has been resolved.
 */
public record ExtendedFindingsWithCount(@JsonProperty List<ExtendedTrackedFinding> findings,
        @JsonUnwrapped ExcludedFindingsCount excludedFindingsCount) {

    @JsonCreator
    public ExtendedFindingsWithCount {
        Preconditions.checkArgument(findings != null);
    }

    public static ExtendedFindingsWithCount merge(ExtendedFindingsWithCount left, ExtendedFindingsWithCount right) {
        // A new list is built so neither input list is changed; findings of the left come before
        // those of the right, and duplicates are kept.
        List<ExtendedTrackedFinding> mergedFindings = new ArrayList<>();
        mergedFindings.addAll(left.findings());
        mergedFindings.addAll(right.findings());
        // The excluded counts are added field by field through ExcludedFindingsCount.merge.
        return new ExtendedFindingsWithCount(mergedFindings,
                ExcludedFindingsCount.merge(left.excludedFindingsCount(), right.excludedFindingsCount()));
    }
}
