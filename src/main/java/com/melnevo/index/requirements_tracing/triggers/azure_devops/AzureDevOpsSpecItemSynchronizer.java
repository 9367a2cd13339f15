/*
 * Builds SpecItem and ManualTestCase entries from Azure DevOps work items, on top of the shared
 * work-item synchronization in TfsWorkItemSynchronizerBase. Step parameters set the item types
 * with their abbreviations, the types treated as test cases, and the link roles to keep. init
 * fills the abbreviation map and adds the test-step field to customFields, so it has to run before
 * createIssue for these settings to apply. For each work item, createIssue resolves the type and
 * abbreviation, splits the configured relations into named link lists and additional parents, and
 * turns test-case types into ManualTestCase with parsed steps. withAdditionalUpdatedItems hands
 * link changes since the last scan to AzureDevOpsAdditionalLinkResolver.
 */
package com.melnevo.index.requirements_tracing.triggers.azure_devops;

import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.tfs.TfsWorkItemSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.wia.ManualTestCase;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizer for directly integrating work items from AzureDevOps as
 * {@link SpecItem} into the index.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.IGNORE_FOR_ROLLBACK})
public class AzureDevOpsSpecItemSynchronizer extends TfsWorkItemSynchronizerBase<SpecItem> {

	// ensureTestStepsAreLoadedIfRequired adds this field to the loaded fields, and createTestItem
	// parses it and then blanks it.
	static final String TEST_STEP_CUSTOM_FIELD_NAME = "Microsoft.VSTS.TCM.Steps";

	public static final String ITEM_TYPES_REPRESENTING_TEST_CASES_PARAMETER =
			"item-types-representing-test-cases";

	public static final String INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER =
			"included-work-item-link-roles";

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemHistoryIndex specItemHistoryIndex;

	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
	private SpecItemIndex previousSpecItemIndex;

	// Pairs of work item type and abbreviation. The first entries are the types fetched through
	// getItemTypes, and both entries fill itemTypeToTypeAbbreviation.
	@StepParameter(value = "item-type", optional = true)
	private final PairList<String, String> itemTypes = new PairList<>();

	// May list full type names or abbreviations, since isTestItem checks both.
	@StepParameter(value = ITEM_TYPES_REPRESENTING_TEST_CASES_PARAMETER, optional = true)
	private final Set<String> itemTypesRepresentingTestCases = new HashSet<>();

	// Pairs of visible role name and internal API link type, such as
	// System.LinkTypes.Hierarchy-Reverse. When empty, no relations are fetched and the link
	// resolver returns the updates unchanged.
	@StepParameter(value = INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER, optional = true)
	private final PairList<String, String> includedWorkItemLinkRoles = new PairList<>();

	// Filled in init. If a type appears twice, the later abbreviation wins.
	private final Map<String, String> itemTypeToTypeAbbreviation = new HashMap<>();

	@Override
	protected void init() throws BugTrackerException {
		super.init();

		buildWorkItemTypeToAbbreviationMap();
		ensureTestStepsAreLoadedIfRequired();
	}

	/**
	 * Ensure that the test step field is loaded if it isn't explicitly configured.
	 * <p>
	 * The test steps of a {@link ManualTestCase} are parsed from that field, so it
	 * needs to be loaded.
	 */
	private void ensureTestStepsAreLoadedIfRequired() {
		// Only added when at least one test-case type is configured and the field is not already
		// listed.
		if (!itemTypesRepresentingTestCases.isEmpty() && !customFields.getFirstList().contains(TEST_STEP_CUSTOM_FIELD_NAME)) {
			customFields.add(TEST_STEP_CUSTOM_FIELD_NAME, false);
		}
	}

	@Override
	public SpecItemHistoryIndex getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	@Override
	protected IssueIndexBase<SpecItem> getWorkItemIndex() {
		return previousSpecItemIndex;
	}

	@Override
	protected List<SpecItem> withAdditionalUpdatedItems(long lastScanTimestamp, List<SpecItem> issueUpdates) throws BugTrackerException, StorageException {
		// A new resolver is created per call, so its role mappings reflect the current
		// includedWorkItemLinkRoles.
		AzureDevOpsAdditionalLinkResolver azureDevOpsAdditionalLinkResolver =
				new AzureDevOpsAdditionalLinkResolver(workItemRestClient, requestScheduler, previousSpecItemIndex, connectorId, projects, includedWorkItemLinkRoles);
		return azureDevOpsAdditionalLinkResolver.withAdditionalUpdatedItems(lastScanTimestamp, issueUpdates);
	}

	@Override
	protected SpecItem createIssue(MelnevoIssue preParsedIssue, TfsWorkItem tfsWorkItem, String type) {
		ResolvedRelations resolvedRelations = resolveRelations(tfsWorkItem);
		Map<String, List<String>> relations = resolvedRelations.relations();

		MelnevoIssueTypeInfo typeInfo = resolveType(type);

		// The relation names and their target lists are passed as two parallel lists. Because the
		// LinkedHashMap keeps insertion order, keys and values line up by index. For example,
		// {Related: [5, 9], Tests: [7]} gives [Related, Tests] and [[5, 9], [7]].
		SpecItem specItem =
				new SpecItem(preParsedIssue, Collections.emptyList(),
						resolvedRelations.additionalParents(),
						new ArrayList<>(relations.keySet()), new ArrayList<>(relations.values()), typeInfo.getType(),
						typeInfo.getTypeAbbreviation());

		if (isTestItem(typeInfo)) {
			return createTestItem(specItem);
		}

		return specItem;
	}

	private @NonNull MelnevoIssueTypeInfo resolveType(String type) {
		// A missing type yields null for both type and abbreviation.
		if (type == null) {
			return new MelnevoIssueTypeInfo(null, null);
		}
		String typeAbbreviation = itemTypeToTypeAbbreviation.get(type);
		if (typeAbbreviation == null) {
			// Types without a configured abbreviation get a generated one.
			typeAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(type);
		}
		return new MelnevoIssueTypeInfo(type, typeAbbreviation);
	}

	private @NonNull ResolvedRelations resolveRelations(TfsWorkItem tfsWorkItem) {
		// This uses a linked hashmap to keep track of the insertion order. This is
		// relevant, since relations are stored as two lists.
		Map<String, List<String>> foundRelations = new LinkedHashMap<>();
		List<String> additionalParents = Collections.emptyList();

		for (Pair<String, String> includedWorkItemType : includedWorkItemLinkRoles) {
			String internalName = includedWorkItemType.getSecond();
			List<String> relations = tfsWorkItem.getRelationsForType(internalName);

			// Hierarchy-Reverse links never become named relations. For example, parents [12, 34,
			// 56] give additionalParents [34, 56], while zero or one parent leaves the empty list.
			if ("System.LinkTypes.Hierarchy-Reverse".equals(internalName)) {
				// Hierarchy-Reverse relations might be multiple parents. Only the first
				// is used as parent, the rest are stored as additional parents.
				if (relations.size() > 1) {
					additionalParents = relations.subList(1, relations.size());
				}
			} else {
				String visibleName = includedWorkItemType.getFirst();
				// If two roles share a visible name, the later list replaces the earlier one but
				// keeps the first insertion position.
				foundRelations.put(visibleName, relations);
			}
		}
		return new ResolvedRelations(additionalParents, foundRelations);
	}

	private record ResolvedRelations(List<String> additionalParents, Map<String, List<String>> relations) {}

	private static @NonNull ManualTestCase createTestItem(SpecItem specItem) {
		String rawTestSteps = specItem.getAdditionalFieldValue(TEST_STEP_CUSTOM_FIELD_NAME);
		List<ManualTestCase.TestStep> testSteps = AzureDevOpsTestStepsParser.parseTestSteps(rawTestSteps);
		ManualTestCase testItem = new ManualTestCase(specItem, testSteps);

		// Reset the test steps HTML so we don't save it to the index.
		// We already extracted the test steps in the testSteps list, so we don't need
		// the HTML anymore.
		testItem.setCustomField(TEST_STEP_CUSTOM_FIELD_NAME, "");
		return testItem;
	}

	private boolean isTestItem(MelnevoIssueTypeInfo type) {
		// A match on either name counts. For example, the set {"TC"} marks a type whose
		// abbreviation is TC as a test case.
		return itemTypesRepresentingTestCases.contains(type.getType()) || itemTypesRepresentingTestCases.contains(type.getTypeAbbreviation());
	}

	@Override
	protected boolean shouldFetchRelations() {
		// Relations are fetched only when at least one link role is configured.
		return !includedWorkItemLinkRoles.isEmpty();
	}

	@Override
	protected Set<String> getItemTypes() {
		return new HashSet<>(itemTypes.getFirstList());
	}

	/**
	 * Fills the <code>itemTypeToTypeAbbreviation</code> mapping with the work
	 * item types and abbreviations described by <code>itemTypes</code>.
	 */
	private void buildWorkItemTypeToAbbreviationMap() {
		for (Pair<String, String> workItem : itemTypes) {
			// A duplicate type key overwrites the earlier abbreviation.
			itemTypeToTypeAbbreviation.put(workItem.getFirst(), workItem.getSecond());
		}
	}
}
