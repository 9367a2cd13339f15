package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Shows a single finding, optionally with its introduction or removal diff. */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Finding Detail", previewImageFileName = "findings-detail-slide.png")
public class FindingDetailSlide extends
		ReportSlideBase<FindingDetailSlide.FindingDetailSlideParameters, FindingDetailSlide.FindingDetailSlideResult> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	@Override
	protected FindingDetailSlideParameters instantiateSlideParameters() {
		return new FindingDetailSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.FINDING_DETAIL;
	}

	/**
	 * Parameters used to render a {@link FindingDetailSlide} obtained from the UI
	 * input.
	 */
	@ExportToTypeScript
	public static class FindingDetailSlideParameters extends SlideParametersBase {

		/** Serialization version ID. */
		private static final long serialVersionUID = 1;

		/**
		 * Project, branch and path of the finding; may be null when not yet chosen, which
		 * getReferencedProjects handles.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		/** Identifier of the finding. */
		@JsonProperty("findingId")
		@SlideParameter(formattedName = "Finding ID", type = ESlideOptionType.SINGLE_FINDING, inputHint = "Can be copied on finding details view")
		private @Nullable String findingId = "";

		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle = "";

		/** The code font size. */
		@JsonProperty("codeFontSize")
		@SlideParameter(formattedName = "Code font size", type = ESlideOptionType.SIZE)
		private int codeFontSize;

		/** Defines how the code of the finding should be displayed. */
		@JsonProperty("codeRenderMode")
		@SlideParameter(formattedName = "Overflow mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		private ECodeRenderOption codeRenderMode = ECodeRenderOption.WITH_SCROLLBARS;

		/** Whether the introduction or removal commit is shown. */
		@JsonProperty("showIntroOrRemovalCommit")
		@SlideParameter(formattedName = "Show introduction/removal commit", type = ESlideOptionType.BOOLEAN)
		private boolean showIntroOrRemovalCommit = false;

		/** Whether the introduction or removal diff is shown. */
		@JsonProperty("showIntroOrRemovalDiff")
		@SlideParameter(formattedName = "Show introduction/removal diff", type = ESlideOptionType.BOOLEAN)
		private boolean showIntroOrRemovalDiff = false;

		/**
		 * Set only when a clone sibling is chosen for comparison; null means no comparison.
		 */
		@JsonProperty("siblingInfo")
		@SlideParameter(formattedName = "Compare with", type = ESlideOptionType.CLONE_SIBLING)
		private @Nullable SiblingInfo siblingInfo;

		/** Range to be displayed of the code for the finding. */
		@JsonProperty("codeRange")
		@SlideParameter(formattedName = "Code range", type = ESlideOptionType.CODE_RANGE)
		private @Nullable CodeRange codeRange;

		/**
		 * Defaults to an empty list, but JSON input can still set it to null, and getComments
		 * passes that through unchanged.
		 */
		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private @Nullable List<SlideComment> comments = new ArrayList<>();

		/** Constructor for JSON de-serialization. */
		public FindingDetailSlideParameters() {
		}

		@Override
		public List<PublicProjectId> getReferencedProjects() {
			// A slide without a chosen project references none, giving an empty list instead of
			// failing.
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectId());
		}

		/**
		 * Starts as an empty string but can be null after deserialization despite the non-null
		 * return type.
		 */
		public String getFindingId() {
			return findingId;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		/** The font size of the code. */
		public int getCodeFontSize() {
			return codeFontSize;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public boolean showIntroOrRemovalDiff() {
			return showIntroOrRemovalDiff;
		}

		/**
		 * Never returns null: a missing range becomes a range with empty start and end strings.
		 */
		public CodeRange getCodeRange() {
			if (codeRange == null) {
				return new CodeRange("", "");
			}
			return codeRange;
		}

		public @Nullable SiblingInfo getSiblingInfo() {
			return siblingInfo;
		}

		/** Clone sibling ID. If there was no sibling, it returns null. */
		public String getSiblingId() {
			// Returns null when no sibling was chosen, so callers must check before use.
			if (siblingInfo == null) {
				return null;
			}
			return siblingInfo.getSiblingId();
		}

		public List<SlideComment> getComments() {
			return comments;
		}
	}

	/** Structured data for the slide. */
	@ExportToTypeScript
	public static class FindingDetailSlideResult extends SlideRenderDataBase {

		/** Serialization version ID. */
		private static final long serialVersionUID = 1;

		/**
		 * Property names shared between field annotations and creator parameters, so serialization
		 * and deserialization use the same keys.
		 */
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";

		private static final String PROPERTY_FINDING = "finding";

		private static final String PROPERTY_LOG_ENTRY = "logEntry";

		private static final String PROPERTY_REPORT_END_COMMIT = "reportEndCommit";

		private static final String PROPERTY_CODE_RANGE = "codeRange";

		private static final String PROPERTY_DIFF_INFO = "diffInfo";

		private static final String PROPERTY_SIBLING_FINDING = "siblingFinding";

		private static final String PROPERTY_CODE_FONT_SIZE = "codeFontSize";

		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";

		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		@JsonProperty(PROPERTY_FINDING)
		private @Nullable SelfContainedFinding finding;

		@JsonProperty(PROPERTY_DIFF_INFO)
		private @Nullable DiffInfo diffInfo;

		@JsonProperty(PROPERTY_LOG_ENTRY)
		private @Nullable WrappedLogEntry logEntry;

		@JsonProperty(PROPERTY_REPORT_END_COMMIT)
		private CommitDescriptor reportEndCommit;

		@JsonProperty(PROPERTY_SIBLING_FINDING)
		private final @Nullable String siblingFinding;

		@JsonProperty(PROPERTY_CODE_RANGE)
		private @Nullable CodeRange codeRange;

		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private final @Nullable List<SlideComment> comments;

		/**
		 * Jackson creator; nullable parts stay null when absent except comments, which are
		 * replaced by an empty list.
		 */
		@JsonCreator
		public FindingDetailSlideResult(
				@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
				@JsonProperty(PROPERTY_FINDING) @Nullable SelfContainedFinding finding,
				@JsonProperty(PROPERTY_LOG_ENTRY) @Nullable WrappedLogEntry logEntry,
				@JsonProperty(PROPERTY_REPORT_END_COMMIT) CommitDescriptor reportEndCommit,
				@JsonProperty(PROPERTY_SIBLING_FINDING) @Nullable String siblingFinding,
				@JsonProperty(PROPERTY_CODE_RANGE) @Nullable CodeRange codeRange,
				@JsonProperty(PROPERTY_DIFF_INFO) @Nullable DiffInfo diffInfo,
				@JsonProperty(PROPERTY_SLIDE_COMMENTS) @Nullable List<SlideComment> comments) {
			this.slideTitle = slideTitle;
			this.finding = finding;
			this.logEntry = logEntry;
			this.reportEndCommit = reportEndCommit;
			this.codeRange = codeRange;
			this.diffInfo = diffInfo;
			this.siblingFinding = siblingFinding;
			// Guarantees a non-null comment list, so readers need no null check.
			this.comments = Objects.requireNonNullElse(comments, new ArrayList<>());
		}
	}

	/** Specifies start and end line that identify a region of code. */
	@ExportToTypeScript
	public static class CodeRange implements Serializable {

		/** Serialization version ID. */
		private static final long serialVersionUID = 1L;

		/**
		 * Start and end lines are kept as strings; an empty string is the value used when no range
		 * was given.
		 */
		private static final String PROPERTY_START = "startLine";

		private static final String PROPERTY_END = "endLine";

		/** Line at which the code section starts. */
		@JsonProperty(PROPERTY_START)
		private String startLine = "";

		/** Line at which the code section ends. */
		@JsonProperty(PROPERTY_END)
		private String endLine = "";

		/**
		 *
		 * @param startLine
		 *            First shown line of the range
		 * @param endLine
		 *            Last shown line of the range
		 */
		@JsonCreator
		public CodeRange(@JsonProperty(PROPERTY_START) String startLine,
				@JsonProperty(PROPERTY_END) String endLine) {
			// Values are stored as given, with no check that start comes before end.
			this.startLine = startLine;
			this.endLine = endLine;
		}

		/**
		 * The line at which the code section starts.
		 */
		public String getStartLine() {
			return startLine;
		}

		/**
		 * The line at which the code section ends.
		 */
		public String getEndLine() {
			return endLine;
		}
	}

	/** Defines how the code will be rendered in the code-snippets */
	@ExportToTypeScript
	private enum ECodeRenderOption {

		/** Code shown with scrollbars */
		WITH_SCROLLBARS("Scrollbars"),
		/** Split code-snippets */
		BREAK_INTO_MULTIPLE_PARTS("Stack code snippets");

		/** Label to display in the UI. */
		@JsonProperty("uiLabel")
		private String uiLabel;

		/**
		 * Constructor for enums with UI information
		 */
		private ECodeRenderOption(String uiLabel) {
			// Label is serialized with the constant so the UI can show it for the overflow mode
			// selection.
			this.uiLabel = uiLabel;
		}
	}

	/** Contains the sibling ID and the ID under which the sibling is listed. */
	@ExportToTypeScript
	public static class SiblingInfo implements Serializable {

		/**
		 * Pairs the chosen sibling with the ID of the finding it was listed under.
		 */
		private static final long serialVersionUID = 1L;

		@JsonProperty("siblingId")
		private final String siblingId;

		@JsonProperty("originalId")
		private final String originalId;

		/**
		 * Jackson creator; both IDs are stored as given.
		 */
		@JsonCreator
		public SiblingInfo(@JsonProperty("siblingId") String siblingId, @JsonProperty("originalId") String originalId) {
			this.siblingId = siblingId;
			this.originalId = originalId;
		}

		/** Clone Sibling ID. */
		public String getSiblingId() {
			return siblingId;
		}
	}
}
