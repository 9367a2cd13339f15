/*
 * Top-level JSON model of a compact coverage report: a format version, and one entry per source
 * file under the key "coverage". Each file entry carries its line numbers grouped as fully
 * covered, partially covered or not covered, plus optional decision and statement probes. The file
 * entry constructor turns empty optional lists into null, so MelnevoCompactCoverageReportHandler
 * only has to test for null before using them, and equals and hashCode compare the normalised
 * values.
 */
package com.melnevo.index.report.coverage.compact_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.IntList;

public record MelnevoCompactCoverageReport(
    @JsonProperty("version")
    Integer version,
    @JsonProperty("coverage")
    List<MelnevoCompactCoverageReport.CompactCoverageFileInfo> fileCoverageInfos
) {

    /**
     * Coverage data for one source file, fixed after construction; the handler uses filePath as
     * the key when it asks the retriever for this file's line and probe info.
     */
    public static final class CompactCoverageFileInfo {

        @JsonProperty("filePath")
        private final String filePath;

        /**
         * Unlike the three lists below, this one is not normalised; the handler calls getAsList on
         * it unconditionally, so every file entry needs this key.
         */
        @JsonProperty("fullyCoveredLines")
        private final IntList fullyCoveredLines;

        @JsonProperty("partiallyCoveredLines")
        private final @Nullable IntList partiallyCoveredLines;

        @JsonProperty("uncoveredLines")
        private final @Nullable IntList uncoveredLines;

        @JsonProperty("coverageProbes")
        private final @Nullable List<CoverageProbeBaseDTO> coverageProbes;

        @JsonCreator
        public CompactCoverageFileInfo(@JsonProperty("filePath") String filePath,
                @JsonProperty("fullyCoveredLines") IntList fullyCoveredLines,
                @JsonProperty("partiallyCoveredLines") @Nullable IntList partiallyCoveredLines,
                @JsonProperty("uncoveredLines") @Nullable IntList uncoveredLines,
                @JsonProperty("coverageProbes") @Nullable List<CoverageProbeBaseDTO> coverageProbes) {
            this.filePath = filePath;
            this.fullyCoveredLines = fullyCoveredLines;

            // Set these fields members to null if they are empty or null
            if (partiallyCoveredLines != null && !partiallyCoveredLines.isEmpty()) {
                this.partiallyCoveredLines = partiallyCoveredLines;
            } else {
                this.partiallyCoveredLines = null;
            }
            if (uncoveredLines != null && !uncoveredLines.isEmpty()) {
                this.uncoveredLines = uncoveredLines;
            } else {
                this.uncoveredLines = null;
            }
            if (coverageProbes != null && !coverageProbes.isEmpty()) {
                this.coverageProbes = coverageProbes;
            } else {
                this.coverageProbes = null;
            }
        }

        public String getFilePath() {
            return filePath;
        }

        public IntList getFullyCoveredLines() {
            return fullyCoveredLines;
        }

        public @Nullable IntList getPartiallyCoveredLines() {
            return partiallyCoveredLines;
        }

        public @Nullable IntList getUncoveredLines() {
            return uncoveredLines;
        }

        public @Nullable List<CoverageProbeBaseDTO> getCoverageProbes() {
            return coverageProbes;
        }

        /**
         * Requires an exact class match rather than instanceof; because the class is final, the
         * two checks accept the same objects.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null || obj.getClass() != this.getClass()) {
                return false;
            }
            var that = (CompactCoverageFileInfo) obj;
            return Objects.equals(this.filePath, that.filePath) && Objects.equals(this.fullyCoveredLines, that.fullyCoveredLines)
                    && Objects.equals(this.partiallyCoveredLines, that.partiallyCoveredLines) && Objects.equals(
                    this.uncoveredLines, that.uncoveredLines) && Objects.equals(this.coverageProbes, that.coverageProbes);
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, which keeps hashCode consistent
            // with equals.
            return Objects.hash(filePath, fullyCoveredLines, partiallyCoveredLines, uncoveredLines, coverageProbes);
        }

        @Override
        public String toString() {
            return ToStringHelpers.toReflectiveStringHelper(this).toString();
        }
    }
}
