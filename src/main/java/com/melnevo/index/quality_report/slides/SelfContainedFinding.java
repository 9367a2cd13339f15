package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Wrapper for a {@link TrackedFinding} adding the code snippet where the finding occurred.
 * <p>
 * This way, the finding can still be rendered if the file the finding was contained in has been changed or deleted in the
 * system under analysis.
 */
@ExportToJavaScript
public class SelfContainedFinding implements Serializable {

	/**
	 * Each constant is used both on the field and on the matching creator parameter; the two must
	 * agree for deserialization to fill that field.
	 */
	private static final String ID_PROPERTY = "id";
	private static final String ANALYSIS_TIMESTAMP_PROPERTY = "analysisTimestamp";
	private static final String BIRTH_COMMIT_PROPERTY = "birthCommit";
	private static final String DEATH_PROPERTY = "death";
	private static final String CONTENT_PROPERTY = "content";
	private static final String LOCATION_PROPERTY = "location";
	private static final String MESSAGE_PROPERTY = "message";

	/** Unique id in Melnevo. */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/** Analysis timestamp of this finding. */
	@JsonProperty(ANALYSIS_TIMESTAMP_PROPERTY)
	private final long analysisTimestamp;

	/** First commit where this finding appears. */
	@JsonProperty(BIRTH_COMMIT_PROPERTY)
	private final CommitDescriptor birthCommit;

	/** Last commit where this finding exists. */
	@JsonProperty(DEATH_PROPERTY)
	private final CommitDescriptor death;

	/** Code snippet of the Finding occurs in a text file. */
	@JsonProperty(CONTENT_PROPERTY)
	private final FindingContent content;

	/** Location of the rendered finding. */
	@JsonProperty(LOCATION_PROPERTY)
	private final FindingLocation location;

	/** The text of the finding. */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/** Private constructor, enforces create methods. */
	@JsonCreator
	private SelfContainedFinding(@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(ANALYSIS_TIMESTAMP_PROPERTY) long analysisTimestamp,
			@JsonProperty(BIRTH_COMMIT_PROPERTY) CommitDescriptor birthCommit,
			@JsonProperty(DEATH_PROPERTY) CommitDescriptor deathCommit,
			@JsonProperty(CONTENT_PROPERTY) FindingContent content,
			@JsonProperty(LOCATION_PROPERTY) FindingLocation location,
			@JsonProperty(MESSAGE_PROPERTY) String message) {
		this.id = id;
		this.analysisTimestamp = analysisTimestamp;
		this.birthCommit = birthCommit;
		this.death = deathCommit;
		this.content = content;
		this.location = location;
		this.message = message;
	}

	/**
	 * @param finding  {@link TrackedFinding} retrieved from Melnevo
	 * @param elementInfo     contains styled tokens belonging to the code snippet
	 * @return {@link SelfContainedFinding} built from the {@link TrackedFinding} and {@link FormattedTokenElementInfo}
	 */
	public static SelfContainedFinding from(TrackedFinding finding, FormattedTokenElementInfo elementInfo) {
		// The snippet is copied out of elementInfo here, so the finding can still render after the
		// source file changes or is removed.
		FindingContent content = new FindingContent(elementInfo);
		FindingLocation location = FindingLocation.forElementLocation(finding.getLocation());
		// The death commit is passed into the creator parameter named deathCommit but stored and
		// serialized under the key "death".
		return new SelfContainedFinding(finding.getId(), finding.getAnalysisTimestamp(),
				finding.getBirthCommit(), finding.getDeathCommit(), content, location,
				finding.getMessage());
	}

	/** Representation of the code snippet where a finding occurs in text file. */
	@ExportToJavaScript
	private static class FindingContent implements Serializable {

		private static final String LANGUAGE_PROPERTY = "language";
		private static final String TEXT_PROPERTY = "text";
		private static final String TOKENS_PROPERTY = "tokens";
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String STYLES_PROPERTY = "styles";

		/** Language of the code text file. */
		@JsonProperty(LANGUAGE_PROPERTY)
		private final String language;

		/** Raw code snippet. */
		@JsonProperty(TEXT_PROPERTY)
		private final String text;

		/** Style indices of the tokens. */
		@JsonProperty(TOKENS_PROPERTY)
		private final List<Integer> tokens;

		/** Uniform path of file where finding occurred. */
		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final String uniformPath;

		/** Token styles used in the code snippet. */
		@JsonProperty(STYLES_PROPERTY)
		private final List<FormattedTokenElementInfo.TokenStyle> styles;

		@JsonCreator
		private FindingContent(@JsonProperty(LANGUAGE_PROPERTY) String language,
				@JsonProperty(TEXT_PROPERTY) String text, @JsonProperty(TOKENS_PROPERTY) List<Integer> tokens,
				@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(STYLES_PROPERTY) List<FormattedTokenElementInfo.TokenStyle> styles) {
			this.language = language;
			this.text = text;
			this.tokens = tokens;
			this.uniformPath = uniformPath;
			this.styles = styles;
		}

		private FindingContent(FormattedTokenElementInfo elementInfo) {
			// The language is stored by its enum constant name, so the JSON carries a plain string
			// rather than the enum type.
			this(elementInfo.getLanguage().name(), elementInfo.getText(), elementInfo.getTokenStyleIndices(), elementInfo.getUniformPath(),
					elementInfo.getStyles());
		}
	}

	/** Representation of the location of the finding inside the code snippet ({@link FindingContent}). */
	@ExportToJavaScript
	private static class FindingLocation implements Serializable {

		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String RAW_START_LINE_PROPERTY = "rawStartLine";
		private static final String RAW_END_LINE_PROPERTY = "rawEndLine";

		/** Uniform path of file where finding occurred. */
		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final String uniformPath;

		/** First line of code snippet. */
		@JsonProperty(RAW_START_LINE_PROPERTY)
		@Nullable
		private final Integer rawStartLine;

		/** Last line of code snippet. */
		@JsonProperty(RAW_END_LINE_PROPERTY)
		@Nullable
		private final Integer rawEndLine;

		/** Private constructor, enforces creator methods. */
		@JsonCreator
		private FindingLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(RAW_START_LINE_PROPERTY) @Nullable Integer rawStartLine,
				@JsonProperty(RAW_END_LINE_PROPERTY) @Nullable Integer rawEndLine) {
			this.uniformPath = uniformPath;
			this.rawStartLine = rawStartLine;
			this.rawEndLine = rawEndLine;
		}

		private static FindingLocation forElementLocation(ElementLocation elementLocation) {
			Integer rawStartLine = null;
			Integer rawEndLine = null;
			// Only text-region locations carry line numbers; for any other ElementLocation both
			// lines stay null and just the uniform path is kept.
			if (elementLocation instanceof TextRegionLocation) {
				rawStartLine = ((TextRegionLocation) elementLocation).getRawStartLine();
				rawEndLine = ((TextRegionLocation) elementLocation).getRawEndLine();
			}

			// The uniform path is read from elementLocation unconditionally, so a null location
			// fails here.
			return new FindingLocation(elementLocation.getUniformPath(), rawStartLine, rawEndLine);
		}
	}
}
