package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Threshold configuration name with an optional time specification, given as baseline name, revision name or
 * timestamp.
 */
public class MetricThresholdConfigurationWithTimeSpecification implements Serializable,
        Comparable<MetricThresholdConfigurationWithTimeSpecification> {

    /**
     * The evaluated date is transient, so a deserialized instance must be evaluated again before
     * getEvaluatedDate is called.
     */
    private static final long serialVersionUID = 1L;

    private static final String THRESHOLD_CONFIGURATION_NAME_PROPERTY = "thresholdConfigurationName";

    private static final String BASELINE_NAME_PROPERTY = "baselineName";

    private static final String TIMESTAMP_PROPERTY = "timestamp";

    private static final String REVISION_NAME_PROPERTY = "revisionName";

    /** The name of the threshold configuration */
    @JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY)
    private final String thresholdConfigurationName;

    /** The name of the baseline that will be used for the time specification. */
    @JsonProperty(BASELINE_NAME_PROPERTY)
    @Nullable
    private final String baselineName;

    /** The timestamp that will be used for the time specification. */
    @JsonProperty(TIMESTAMP_PROPERTY)
    @Nullable
    private final Long timestamp;

    /** The name of the revision that will be used for the time specification. */
    @JsonProperty(REVISION_NAME_PROPERTY)
    @Nullable
    private final String revisionName;

    /** The evaluated date used for the threshold configuration. */
    private transient Date evaluatedDate = null;

    /** Whether the date was evaluated. We need this additional flag, since evaluatedDate may validly also be null. */
    private transient boolean isDateEvaluated = false;

    @JsonCreator
    public MetricThresholdConfigurationWithTimeSpecification(
            @JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY) String thresholdConfigurationName,
            @JsonProperty(BASELINE_NAME_PROPERTY) @Nullable String baselineName,
            @JsonProperty(TIMESTAMP_PROPERTY) @Nullable Long timestamp,
            @JsonProperty(REVISION_NAME_PROPERTY) @Nullable String revisionName) {

        this.thresholdConfigurationName = thresholdConfigurationName;
        this.baselineName = baselineName;
        this.timestamp = timestamp;
        this.revisionName = revisionName;
        // The fields are assigned before the check runs. A null or empty name still makes
        // construction fail, including when Jackson is creating the object.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(thresholdConfigurationName),
                "Threshold configuration name can't be empty.");
    }

    public String getThresholdConfigurationName() {
        return this.thresholdConfigurationName;
    }

    /** Evaluates the date corresponding to the time specification. */
    public void evaluateDate(BaselineIndex baselineIndex, RepositoryRevisionIndex revisionIndex) throws StorageException {

        Preconditions.checkNotNull(baselineIndex);
        Preconditions.checkNotNull(revisionIndex);

        Date evaluatedDate;

        // The precedence is: baseline name first, then revision name, then raw timestamp. If none
        // of them is set, the evaluated date is null.
        if (!StringUtils.isEmpty(baselineName)) {
            evaluatedDate = evaluateForBaseline(baselineIndex);
        } else if (!StringUtils.isEmpty(revisionName)) {
            evaluatedDate = evaluateForRevision(revisionIndex);
        } else if (timestamp != null) {
            // A raw timestamp of zero or a negative value is not rejected here, unlike in the
            // baseline and revision paths.
            evaluatedDate = new Date(timestamp);
        } else {
            evaluatedDate = null;
        }

        // The date is truncated to the start of its day. A null date is passed through to
        // DateUtils unchanged and then marked as evaluated.
        setEvaluatedDate(DateUtils.truncateToBeginOfDay(evaluatedDate));
    }

    /** Computes the evaluated date for the given baseline. */
    private Date evaluateForBaseline(BaselineIndex baselineIndex) throws StorageException, AssertionError {
        BaselineInfo baselineInfo = baselineIndex.getValue(baselineName);
        if (baselineInfo == null) {
            throw new StorageException("Baseline with name + " + baselineName + " does not exist.");
        }
        // A baseline timestamp of zero or a negative value fails the assertion rather than
        // producing an early date.
        CCSMAssert.isFalse(baselineInfo.getTimestamp() <= 0, "Invalid timestamp for baseline " + baselineInfo.getName());
        return new Date(baselineInfo.getTimestamp());
    }

    /** Computes the evaluated date for the given revision. */
    private Date evaluateForRevision(RepositoryRevisionIndex revisionIndex) throws StorageException, AssertionError {
        long revisionTimestamp;
        // When a timestamp is given along with a revision name, the timestamp is used and the
        // revision is not looked up.
        if (timestamp != null) {
            revisionTimestamp = timestamp;
        } else {
            // The timestamp of the revision's first commit found in the index is used as the date.
            Optional<CommitDescriptor> commit = revisionIndex.getFirstCommit(revisionName);
            if (!commit.isPresent()) {
                throw new StorageException("Revision with name + " + revisionName + " does not exist.");
            }
            revisionTimestamp = commit.get().getTimestamp();
        }

        CCSMAssert.isFalse(revisionTimestamp <= 0, "Invalid timestamp for revision " + revisionName);

        return new Date(revisionTimestamp);
    }

    /** Returns the previously computed evaluated date. */
    public Date getEvaluatedDate() {
        // Calling this before evaluateDate or setEvaluatedDate throws an IllegalStateException.
        Preconditions.checkState(isDateEvaluated, "Date must be evaluated before accessing it.");
        return evaluatedDate;
    }

    /** Allows to set the {@link #evaluatedDate} in unit tests. */
    @VisibleForTesting
    void setEvaluatedDate(Date evaluatedDate) {
        this.evaluatedDate = evaluatedDate;
        // The flag separates an evaluated null date from one that has not been evaluated yet.
        isDateEvaluated = true;
    }

    /** Threshold configurations are ordered ascending by their evaluation date. */
    @Override
    public int compareTo(MetricThresholdConfigurationWithTimeSpecification that) {
        // Configurations with a null date sort first, before every dated one. The comparison calls
        // getEvaluatedDate on both objects, so both must already be evaluated.
        return Ordering.natural().nullsFirst()
                .onResultOf(MetricThresholdConfigurationWithTimeSpecification::getEvaluatedDate).compare(this, that);
    }

}
