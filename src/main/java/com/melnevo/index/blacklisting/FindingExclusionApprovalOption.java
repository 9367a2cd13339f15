package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import org.solmerio.engine.index.shared.IOption;
import com.melnevo.core.option.Option;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Option to configure the finding exclusion approval workflow for red and yellow findings.
 */
@ExportToTypeScript
@Option(id = FindingExclusionApprovalOption.OPTION_ID, name = "Approval workflow for tolerations and false positives", description = """
		For information on the approval workflow see the [docs](documentation/reference/ui/findings/#exclusion-approval-workflow)
		""", type = EOptionType.PROJECT, category = EOptionCategory.FINDING_EXCLUSION_WORKFLOW)
@IndexValueClass(containedInBackup = true)
public class FindingExclusionApprovalOption implements IOption {

	private static final long serialVersionUID = 1L;

	@VisibleForTesting
	public static final String OPTION_ID = "finding.exclusion.approval";

	/** The name of the field "workflowEnabledRedFindings". Used via {@link JsonProperty}. */
	private static final String WORKFLOW_ENABLED_RED_FINDINGS_JSON_PROPERTY = "workflowEnabledRedFindings";

	/** The name of the field "workflowEnabledYellowFindings". Used via {@link JsonProperty}. */
	private static final String WORKFLOW_ENABLED_YELLOW_FINDINGS_JSON_PROPERTY = "workflowEnabledYellowFindings";

	/** The name of the field "allowSelfApproval". Used via {@link JsonProperty}. */
	private static final String ALLOW_SELF_APPROVAL_JSON_PROPERTY = "allowSelfApproval";

	/** The name of the field "findingCategories". Used via {@link JsonProperty}. */
	private static final String FINDING_CATEGORIES_JSON_PROPERTY = "findingCategories";

	/** Creates a new exclusion approval option instance */
	public FindingExclusionApprovalOption() {
		// Defaults: both workflows off, no self-approval, and no category limit.
		this(false, false, false, "");
	}

	@JsonCreator
	private FindingExclusionApprovalOption(
			@JsonProperty(WORKFLOW_ENABLED_RED_FINDINGS_JSON_PROPERTY) boolean workflowEnabledRedFindings,
			@JsonProperty(WORKFLOW_ENABLED_YELLOW_FINDINGS_JSON_PROPERTY) boolean workflowEnabledYellowFindings,
			@JsonProperty(ALLOW_SELF_APPROVAL_JSON_PROPERTY) boolean allowSelfApproval,
			@JsonProperty(FINDING_CATEGORIES_JSON_PROPERTY) String findingCategories) {
		this.workflowEnabledRedFindings = workflowEnabledRedFindings;
		this.workflowEnabledYellowFindings = workflowEnabledYellowFindings;
		this.allowSelfApproval = allowSelfApproval;
		// A missing category list in stored JSON becomes empty, which means all categories.
		this.findingCategories = Objects.requireNonNullElse(findingCategories, "");
	}

	/** Creates a new exclusion approval option instance */
	@TestOnly
	public static FindingExclusionApprovalOption of(boolean workflowEnabledRedFindings,
													boolean workflowEnabledYellowFindings, boolean allowSelfApproval,
													Set<String> findingCategories) {
		// Joined with commas to match the format parsed by getFindingCategories.
		return new FindingExclusionApprovalOption(workflowEnabledRedFindings, workflowEnabledYellowFindings,
				allowSelfApproval, String.join(",", findingCategories));
	}

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		return null;
	}

	/** Returns the option instance */
	public static FindingExclusionApprovalOption getInstance(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		// A null result means the option is not stored for the project.
		FindingExclusionApprovalOption storedOption = ProjectOptionRegistry.getInstance()
				.getOption(
						"<p>",
						OPTION_ID,
						null,
						FindingExclusionApprovalOption.class,
						projectOptionIndex
				);
		// Falls back to the same defaults as the public constructor, so the workflow is off.
		return Objects.requireNonNullElseGet(storedOption, () -> new FindingExclusionApprovalOption(
				false,
				false,
				false,
				""
		));
	}

	/**
	 * Returns whether self-approval is allowed
	 */
	public boolean isAllowSelfApproval() {
		return allowSelfApproval;
	}

	/**
	 * Returns the finding categories to which the workflow shall be applied.
	 */
	private UnmodifiableSet<String> getFindingCategories() {
		// Parsed once and cached; the field is transient, so after deserialization it is null and
		// rebuilt on first use.
		if (parsedFindingCategories != null) {
			return parsedFindingCategories;
		}
		// Entries are trimmed and blanks dropped, so " Structure, ,Security " yields {Structure,
		// Security} and "" yields an empty set. Matching stays case-sensitive.
		return parsedFindingCategories = UnmodifiableSet.of(Arrays.stream(this.findingCategories.split(","))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.collect(Collectors.toSet()));
	}

	/**
	 * Returns whether for the given {@link TrackedFinding} the approval workflow shall be used.
	 */
	public boolean shouldUseApprovalWorkflow(TrackedFinding finding) {
		boolean shouldUseApprovalWorkflow = switch (finding.getAssessment()) {
			case RED -> workflowEnabledRedFindings;
			case YELLOW -> workflowEnabledYellowFindings;
			// Only red and yellow findings can enter the workflow; any other or missing assessment
			// throws, so callers must filter first.
			case null, default -> throw new UnsupportedOperationException("Unexpected assessment: " + finding.getAssessment());
		};
		// An empty category set applies the workflow to every category; otherwise the finding's
		// category name must be listed exactly.
		return shouldUseApprovalWorkflow && (getFindingCategories().isEmpty() ||
				getFindingCategories().contains(finding.getCategoryName()));
	}

	/** Whether to enable workflow for red findings */
	@JsonProperty(WORKFLOW_ENABLED_RED_FINDINGS_JSON_PROPERTY)
	@OptionFieldDescription(name = "Enable workflow for red findings")
	private final boolean workflowEnabledRedFindings;

	/** Whether to enable workflow for yellow findings */
	@JsonProperty(WORKFLOW_ENABLED_YELLOW_FINDINGS_JSON_PROPERTY)
	@OptionFieldDescription(name = "Enable workflow for yellow findings")
	private final boolean workflowEnabledYellowFindings;

	/** Whether to allow self approval */
	@JsonProperty(ALLOW_SELF_APPROVAL_JSON_PROPERTY)
	@OptionFieldDescription(name = "Allow self-approval of pending finding exclusions", description = """
			Whether it should be possible for someone with both the "Mark" and "Approve" permissions to approve their own pending exclusions.
			""")
	private final boolean allowSelfApproval;

	/** Finding categories to which the approval workflow shall be applied */
	@JsonProperty(FINDING_CATEGORIES_JSON_PROPERTY)
	@OptionFieldDescription(name = "Limit workflow to following quality indicators", description = "Comma-separated list of finding quality indicators (e.g., \"Structure\" or \"Security\"). Only findings in these quality indicators will require the finding exclusion approval workflow. Defaults to all quality indicators if empty.")
	private final String findingCategories;

	/** Parsed finding categories set from the {@link #findingCategories} */
	@JsonIgnore
	private transient UnmodifiableSet<String> parsedFindingCategories;

}
