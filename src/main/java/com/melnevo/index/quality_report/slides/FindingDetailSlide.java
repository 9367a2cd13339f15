package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Renders detailed information on a single finding of the system.
 */
@ExportToJavaScript
@ReportSlide(userVisibleName = "Finding Detail", previewImageFileName = "findings-detail-slide.png")
public class FindingDetailSlide
		extends ReportSlideBase<FindingDetailSlide.FindingDetailSlideParameters, FindingDetailSlide.FindingDetailSlideResult> {

	/**
	 * Serialization version of the slide; changing it breaks reading previously stored slides.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	protected FindingDetailSlideParameters instantiateSlideParameters() {
		return new FindingDetailSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.FINDING_DETAIL;
	}

	@ExportToJavaScript
	public static class FindingDetailSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(type = ESlideOptionType.PROJECT_BRANCH_PATH, formattedName = "Project, Branch & Path")
		private ProjectBranchPath projectBranchPath;

		/**
		 * Starts as an empty string, yet is marked nullable, so callers of getFindingId must
		 * handle null and empty values.
		 */
		@SlideParameter(type = ESlideOptionType.SINGLE_FINDING, formattedName = "Finding ID", inputHint =
				"Can be copied on finding details view")
		@Nullable
		@JsonProperty("findingId")
		private String findingId = "";

		@SlideParameter(type = ESlideOptionType.STRING, formattedName = "Title")
		@JsonProperty("slideTitle")
		private String slideTitle = "";

		/**
		 * Defaults to scrollbars; the other option stacks long code snippets into several parts.
		 */
		@SlideParameter(type = ESlideOptionType.ONE_OF_ENUM_SELECTION, formattedName = "Overflow mode")
		@JsonProperty("codeRenderMode")
		private ECodeRenderOption codeRenderMode = ECodeRenderOption.WITH_SCROLLBARS;

		@SlideParameter(type = ESlideOptionType.BOOLEAN, formattedName = "Show introduction/removal commit")
		@JsonProperty("showIntroOrRemovalCommit")
		private boolean showIntroOrRemovalCommit = false;

		/** Needed by json-marshaller */
		public FindingDetailSlideParameters() {
			// This constructor is needed by json-marshaller
		}

		/**
		 * Returns no projects while the project, branch and path is unset, and otherwise exactly
		 * one project or alias.
		 */
		@Override
		public List<String> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}

		/** The id of the finding to render */
		public String getFindingId() {
			return findingId;
		}

		/** The project, branch and path to search for the finding in */
		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}
	}

	@ExportToJavaScript
	public static class FindingDetailSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_FINDING = "finding";
		private static final String PROPERTY_LOG_ENTRY = "logEntry";
		/**
		 * These names are the JSON keys the client reads; renaming one changes the wire format.
		 */
		private static final String PROPERTY_REPORT_END_COMMIT = "reportEndCommit";

		/** The title for the slide */
		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		/** The found finding. Will be null if it does not exist in the system at the report end commit */
		@JsonProperty(PROPERTY_FINDING)
		@Nullable
		private SelfContainedFinding finding;

		/**
		 * The first log entry that introduced the finding with its current id or null if the finding is not known at
		 * the report end commit.
		 */
		@JsonProperty(PROPERTY_LOG_ENTRY)
		@Nullable
		private WrappedLogEntry logEntry;

		/**
		 * The report end commit (latest commit of the requested branch in the report interval). Used to determine
		 * whether a removal date of findings is relevant.
		 */
		@JsonProperty(PROPERTY_REPORT_END_COMMIT)
		private CommitDescriptor reportEndCommit;

		/**
		 * Finding and log entry may be null when the finding does not exist at the report end
		 * commit.
		 */
		@JsonCreator
		public FindingDetailSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
				@Nullable @JsonProperty(PROPERTY_FINDING) SelfContainedFinding finding,
				@Nullable @JsonProperty(PROPERTY_LOG_ENTRY) WrappedLogEntry logEntry,
				@JsonProperty(PROPERTY_REPORT_END_COMMIT) CommitDescriptor reportEndCommit) {
			this.slideTitle = slideTitle;
			this.finding = finding;
			this.logEntry = logEntry;
			this.reportEndCommit = reportEndCommit;
		}
	}

	/**
	 * Private, so only this slide's overflow mode parameter uses these options.
	 */
	@ExportToJavaScript
	private enum ECodeRenderOption {
		/**
		 * Each option carries the label shown in the UI selection.
		 */
		WITH_SCROLLBARS("Scrollbars"), BREAK_INTO_MULTIPLE_PARTS("Stack code snippets");

		private String uiLabel;

		ECodeRenderOption(String uiLabel) {
			this.uiLabel = uiLabel;
		}
	}
}
