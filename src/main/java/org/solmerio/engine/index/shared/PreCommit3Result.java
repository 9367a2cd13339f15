package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * An exported class of Precommit analysis results for Typescript, with its data
 * structure serving as the interface between frontend and backend
 */
@ExportToTypeScript
public class PreCommit3Result {

	/**
	 * Token returned in case that the pre-commit analysis is asynchronous.
	 * Token is null if the pre-commit analysis was performed synchronously.
	 */
	@JsonProperty("token")
	private final @Nullable String token;

	/**
	 * Null when no error details were produced. See
	 * PreCommit3ErrorDetail#isFileIndependentAbortionError for which entries end the whole
	 * operation.
	 */
	@JsonProperty("detailedErrors")
	public final @Nullable List<PreCommit3ErrorDetail> detailedErrors;

	@JsonProperty("findings")
	public final @Nullable List<TrackedFinding> findings;

	@JsonCreator
	public PreCommit3Result(
			@JsonProperty("token") @Nullable String token,
			@JsonProperty("detailedErrors") @Nullable List<PreCommit3ErrorDetail> detailedErrors,
			@JsonProperty("findings") @Nullable List<TrackedFinding> findings) {
		// All three values are stored as given. The lists are not copied, so later changes the
		// caller makes to them show through here.
		this.token = token;
		this.detailedErrors = detailedErrors;
		this.findings = findings;
	}

	public @Nullable String getToken() {
		return token;
	}

	/** Enum defining possible types of errors that can occur during the precommit analysis */
	public enum EPrecommit3ErrorType {
		/**
		 * Clients receive these constants as strings through toString. This enum does not override
		 * toString, so each constant sends its own name: FILE_SIZE_LIMIT becomes
		 * "FILE_SIZE_LIMIT". Renaming a constant changes the value sent over the wire.
		 */
		PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER, FILE_COUNT_LIMIT, FILE_SIZE_LIMIT, USER_TIME_LIMIT, MELNEVO_LICENSE_ERROR, PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL, FILE_EXCLUDED_BY_PROJECT_CONFIGURATION, NO_VALID_CONNECTOR, ANALYSIS_NOT_LIVE, BRANCH_UNKNOWN
	}

	/** 
	 * The class representing error details to be displayed during the pre-commit analysis, so that the precommit hook
	 * can clearly communicate error messages to the user 
	 */
	@ExportToTypeScript
	public static final class PreCommit3ErrorDetail {

		/** Specifies the type of the precommit error. 
		 * Typically derived from {@link EPrecommit3ErrorType#toString()}, but may in special cases also be specified via free text 
		 */
		@JsonProperty("type")
		public final String type;

		@JsonProperty("message")
		public final String message;

		/**
		 * The relative uniform path of the file that is affected by the error, possibly `null` if
		 * the error type is not tied to a specific file.
		 */
		@JsonProperty("affectedUniformPath")
		public final @Nullable String affectedUniformPath;

		/**
		 * Indicates whether the error invalidates the results of the corresponding file
		 * or whether the hook should abort the entire operation (File-Independent-Error)
		 */
		@JsonProperty("resultsInvalid")
		public final boolean resultsInvalid;

	    @JsonCreator
		private PreCommit3ErrorDetail(@JsonProperty("type") String type, @JsonProperty("message") String message,
				@JsonProperty("affectedUniformPath") @Nullable String affectedUniformPath,
				@JsonProperty("resultsInvalid") boolean resultsInvalid) {
			// Type and message must not be null. A null fails construction with a
			// NullPointerException, also when the object is built from JSON.
			this.type = Objects.requireNonNull(type);
			this.message = Objects.requireNonNull(message);
			this.affectedUniformPath = affectedUniformPath;
			this.resultsInvalid = resultsInvalid;
		}

		/**
		 * Returns whether this error invalidates the results and is not tied to a
		 * specific file.
		 */
		public boolean isFileIndependentAbortionError() {
			// An error tied to a file never counts here, even when resultsInvalid is set. It only
			// invalidates that one file's results.
			return resultsInvalid && affectedUniformPath == null;
		}

		/** Create a new {@link PreCommit3ErrorDetail} instance for a file-independent error */
		public static PreCommit3ErrorDetail createFileIndependentError(EPrecommit3ErrorType type, String message, boolean analysisAborted) {
			// The flag becomes resultsInvalid. Because the path is null, passing true makes this
			// an error that aborts the whole operation.
			return new PreCommit3ErrorDetail(type.toString(), message, null, analysisAborted);
		}

		/** Create a new {@link PreCommit3ErrorDetail} instance for a file-related error */
		public static PreCommit3ErrorDetail createErrorForFile(EPrecommit3ErrorType type, String message, String affectedUniformPath, boolean analysisAborted) {
			return new PreCommit3ErrorDetail(type.toString(), message, affectedUniformPath, analysisAborted);
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
    		if (other == null || getClass() != other.getClass()) return false;
    		PreCommit3ErrorDetail that = (PreCommit3ErrorDetail) other;
    		// All four fields take part, matching hashCode below.
    		return resultsInvalid == that.resultsInvalid &&
    				Objects.equals(type, that.type) &&
    				Objects.equals(message, that.message) &&
    				Objects.equals(affectedUniformPath, that.affectedUniformPath);
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, message, affectedUniformPath, resultsInvalid);
		}

		@Override
	    public String toString() {
	        return ToStringHelpers.toReflectiveStringHelper(this)
	                .toString();
	    }
	}
}
