package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data class of {@link AExternalUploadProcessor} instances that want store their
 * values in the {@link org.solmerio.engine.index.shared.ProjectInfo}.
 */
public class LateExternalUploadProcessingInfo {

    /** The name of the JSON property for the timestamp after which exiting uploads will be processed */
    public static final String NEXT_LATE_PROCESSING_TIMESTAMP_PROPERTY = "nextLateProcessingTimestamp";

    /** The name of the JSON property for the threshold after which uploads will be processed */
    public static final String LATE_PROCESSING_AGE_THRESHOLD_PROPERTY = "lateProcessingAgeThreshold";

    /** The name of the JSON property for the max age after which uploads will not be processed */
    public static final String MAX_UPLOAD_AGE_PROPERTY = "maxUploadAge";

    /**
     * Timestamp after which the aggregation of partial external uploads should be retried
     */
    @JsonProperty(NEXT_LATE_PROCESSING_TIMESTAMP_PROPERTY)
    Long nextLateProcessingTimestamp;
    /**
     * Boxed types let a missing JSON property stay null instead of becoming 0. Code reading these
     * fields has to handle null.
     */
    @JsonProperty(LATE_PROCESSING_AGE_THRESHOLD_PROPERTY)
    Integer lateProcessingAgeThreshold;
    @JsonProperty(MAX_UPLOAD_AGE_PROPERTY)
    Integer maxUploadAge;

    /**
     * Any argument may be null. The fields are package-private without getters, so they are read
     * directly within the package.
     */
    @JsonCreator
    public LateExternalUploadProcessingInfo(
            @JsonProperty(NEXT_LATE_PROCESSING_TIMESTAMP_PROPERTY) Long nextLateProcessingTimestamp,
            @JsonProperty(LATE_PROCESSING_AGE_THRESHOLD_PROPERTY) Integer lateProcessingAgeThreshold,
            @JsonProperty(MAX_UPLOAD_AGE_PROPERTY) Integer maxUploadAge) {
        this.nextLateProcessingTimestamp = nextLateProcessingTimestamp;
        this.lateProcessingAgeThreshold = lateProcessingAgeThreshold;
        this.maxUploadAge = maxUploadAge;
    }
}
