/*
 * Holds one raw, unparsed report string with its path prefix and report format name. Code builds
 * these through Builder: addReport records each filename and content and feeds the content into a
 * running hash, and build turns every recorded report into one info. All infos from one build
 * share a uniform path made from a fixed prefix plus the hash, which isRawReportPath checks for.
 * Such infos cannot become analysis results directly.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.jpountz.xxhash.StreamingXXHash64;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.util.XXHashUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class contains a raw report as a String alongside all relevant metadata.
 */
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<String> {

    private static final long serialVersionUID = 1L;
    /** Prefix for uniform paths for raw reports */
    private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";
    private static final String PATH_PREFIX_PROPERTY = "pathPrefix";
    private static final String REPORT_FORMAT_PROPERTY = "reportFormat";
    private static final String REPORT_CONTENT_PROPERTY = "reportContent";

    /** Report content as String */
    @JsonProperty(REPORT_CONTENT_PROPERTY)
    private final String reportContent;
    /** Path prefix of the report; never null */
    @JsonProperty(PATH_PREFIX_PROPERTY)
    private final String pathPrefix;
    /** Name of the report format */
    @JsonProperty(REPORT_FORMAT_PROPERTY)
    private final String reportFormat;

    /** Constructor */
    @JsonCreator
    private ExternalAnalysisImportInfoReport(@JsonProperty("uniformPath") String uniformPath,
                                             @JsonProperty(PATH_PREFIX_PROPERTY) String pathPrefix,
                                             @JsonProperty(REPORT_FORMAT_PROPERTY) String reportFormat,
                                             @JsonProperty(REPORT_CONTENT_PROPERTY) String reportContent) {
        super(uniformPath);
        this.reportFormat = reportFormat;
        // A null prefix is stored as an empty string, so getPathPrefix never returns null.
        this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
        this.reportContent = reportContent;
    }

    @Override
    public String getData() {
        return reportContent;
    }

    /** Returns the path prefix. */
    public String getPathPrefix() {
        return pathPrefix;
    }

    /** Returns the name of the report format. */
    public String getReportFormat() {
        return reportFormat;
    }

    @Override
    public ExternalAnalysisResultReport createAnalysisResult() {
        // Raw reports have no result form of their own; callers must parse them into regular
        // reports first, so reaching this line is always an error.
        throw new UnsupportedOperationException(
                "This method should never be called. Raw reports need to be parsed into regular reports instead.");
    }

    /**
     * Returns whether a raw report has the uniform path used for raw reports.
     *
     * @see ExternalAnalysisImportInfoReport
     */
    public static boolean isRawReportPath(String uniformPath) {
        // The argument must not be null, since startsWith is called on it directly.
        return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
    }

    @Override
    public String toString() {
        // The whole report content goes into the string, so the output can be as long as the
        // report itself.
        return "ExternalAnalysisImportInfoReport{" +
                "reportContent=" + reportContent +
                ", pathPrefix='" + pathPrefix +
                ", reportFormat='" + reportFormat +
                "}";
    }

    /**
     * Builds report infos that all share one uniform path derived from the hash of the added report contents.
     */
    public static class Builder {

        /**
         * Accumulates over every addReport call and is never reset, so each build hashes all
         * content added so far.
         */
        private final StreamingXXHash64 hash = XXHashUtils.streamingHash64();
        private final String pathPrefix;
        private final EReportFormat reportFormat;
        private static final String DEFAULT_REPORT_DOWNLOAD_NAME = "report.txt";

        private final PairList<String, String> reports = new PairList<>();

        public Builder(String pathPrefix, EReportFormat reportFormat) {
            this.pathPrefix = pathPrefix;
            this.reportFormat = reportFormat;
        }

        public Builder addReport(String filename, String report) {
            reports.add(filename, report);
            // Content is hashed in slices of at most 1000 characters. For a 2500-character report
            // the slices cover 0-1000, 1000-2000 and 2000-2500, the last one clipped by Math.min.
            // An empty report still adds a pair but gives no hash input.
            int chunkSize = 1000;
            for (int i = 0; i < report.length(); i += chunkSize) {
                XXHashUtils.updateHash(hash,
                        report.substring(i, Math.min(report.length(), i + chunkSize)));
            }
            return this;
        }

        public ExternalAnalysisImportInfos build() {
            // Only contents are hashed, not filenames, so reports with the same contents added in
            // the same order get the same path. Long.toHexString prints the hash as unsigned hex
            // without leading zeros.
            String uniformPath = RAW_REPORTS_PATH_PREFIX + Long.toHexString(hash.getValue());

            ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();

            for (Pair<String, String> fileAndReport : reports) {
                ExternalAnalysisImportInfoReport reportInfo = new ExternalAnalysisImportInfoReport(uniformPath,
                        pathPrefix, reportFormat.name(), fileAndReport.getSecond());
                String filename = fileAndReport.getFirst();
                // Reports added without a filename get report.txt, so several such reports end up
                // with the same report uniform path.
                if (StringUtils.isEmpty(filename)) {
                    filename = DEFAULT_REPORT_DOWNLOAD_NAME;
                }
                reportInfo.setReportUniformPath(filename);
                importInfos.addInfo(reportInfo);
            }

            return importInfos;
        }
    }

}
