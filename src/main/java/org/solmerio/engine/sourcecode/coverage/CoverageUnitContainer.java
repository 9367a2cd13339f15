package org.solmerio.engine.sourcecode.coverage;

/** Container for any coverage unit */
public class CoverageUnitContainer {

    /** Has the coverage for this unit been calculated based on an incomplete report? */
    private boolean partOfPartialReport;

    /** The underlying coverage */
    private final MultiFileRangeCoverageInfo coverageInfo = new MultiFileRangeCoverageInfo();

    /** Returns <code>true</code> if this unit is part of a partial report */
    public boolean isPartOfPartialReport() {
        // False until set explicitly.
        return partOfPartialReport;
    }

    /** Sets whether this unit is part of a partial report */
    public void setPartOfPartialReport(boolean partOfPartialReport) {
        this.partOfPartialReport = partOfPartialReport;
    }

    /** Gets the coverage info for this unit */
    public MultiFileRangeCoverageInfo getCoverageInfo() {
        // Always the same instance, created with the container. Callers add coverage to it in
        // place.
        return coverageInfo;
    }

    /** Enumeration for the different types of coverage units */
    public static enum ECoverageUnitType {

        /**
         * Marks a coverage unit that should be executed, but it is not important how frequently it is executed. When this is active for a region, we check if the unit is covered once.
         */
        EXECUTED_ONCE,

        /**
         * Marks a coverage unit that should always be covered. When this is active for a region, we check if the unit is covered every time the region is executed.
         */
        ALWAYS_EXECUTED;
    }
}
