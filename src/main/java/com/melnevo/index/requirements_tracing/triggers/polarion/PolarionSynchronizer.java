/*
 * Pulls work items from one Polarion project and hands them to the issue-tracker synchronization
 * base as SpecItem updates. init picks the cleanup strategy once. retrieveUpdatedItems then opens
 * a client, loads the included work item types, custom field definitions and link roles (storing
 * them in the global indexes), and bundles these with the step parameters into a
 * PolarionImportConfiguration. It runs a PolarionWorkItemImporter against the previous-revision
 * spec item index and the latest-revision cache. Server, session and interruption failures end the
 * scan with an empty result instead of an exception.
 */
package com.melnevo.index.requirements_tracing.triggers.polarion;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.IWorkItemCleanupStrategy;
import com.melnevo.index.issues.cleanup.NoOpCleanupStrategy;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionFieldsImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionWorkItemImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.wia.ExternalToolIssueCustomField;
import com.melnevo.wia.SpecItem;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Fetches work items from Polarion and provides the updated ones as {@link SpecItem}s.
 */
@AnalysisStep(
        hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK
)
public class PolarionSynchronizer extends IssueTrackerSynchronizerBase<SpecItem> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The two string pieces join to "ignore-updates-without-changed-fields"; this is the
     * parameter's name, not its value.
     */
    public static final String IGNORE_UPDATES_WITHOUT_CHANGED_FIELDS_PARAMETER_NAME = "ignore-updates-without-changed" +
            "-fields";

    /**
     * Name of the cleanupEnabled parameter, which is only read when init resolves the cleanup
     * strategy.
     */
    public static final String CLEANUP_ENABLED_PARAMETER = "cleanup-enabled";

    public static final String WORK_ITEM_LINK_PATTERN_PARAMETER_NAME = "workItemLinkPattern";
    /**
     * Same name as the named capture group declared in DEFAULT_WORK_ITEM_LINK_PATTERN.
     */
    public static final String WORK_ITEM_ID_GROUP_NAME = "workItemId";

    // by default a matcher for Polarion module embeddings (e.g. for requirement lists)
    public static final String DEFAULT_WORK_ITEM_LINK_PATTERN =
            "id=\"polarion_wiki macro name=module-workitem;params=((id=(?<workItemId>[^\"|]+))|[^\"])+\"";

    /**
     * Its project ID scopes the fields importer, and the whole location object is also passed into
     * the import configuration.
     */
    @StepParameterObject
    private final PolarionDocumentLocation polarionDocumentLocation = new PolarionDocumentLocation();

    /**
     * The first entry of each pair is a work item type ID used to fetch custom field definitions;
     * the whole list also selects which types are resolved and imported.
     */
    @StepParameter(value = "Included work item types")
    private PairList<String, String> includedWorkItemTypes = new PairList<>();

    /**
     * Forwarded unchanged to the import configuration; empty unless configured.
     */
    @StepParameter(value = "Included work item link roles", optional = true)
    private List<String> includedWorkItemLinkRoles = new ArrayList<>();

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    protected SpecItemHistoryIndex specItemHistoryIndex;

    /**
     * Passed to importWorkItems together with previousIssueIndex on every scan.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex;

    /**
     * Read-only view of the "spec-items" index as of the previous revision; it is both the import
     * baseline and the index returned by getWorkItemIndex.
     */
    @IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
    protected SpecItemIndex previousIssueIndex;


    /**
     * The IDs of the custom fields to import.
     */
    @StepParameter(value = "custom-fields", optional = true)
    private List<String> includedCustomFieldIds = new ArrayList<>();

    /**
     * With the default, id="polarion_wiki macro name=module-workitem;params=id=ABC-12|layout=0"
     * yields workItemId "ABC-12", because the group stops at the pipe and the remaining characters
     * match the [^"] branch.
     */
    @StepParameter(value = WORK_ITEM_LINK_PATTERN_PARAMETER_NAME, optional = true)
    private String workItemLinkPattern = DEFAULT_WORK_ITEM_LINK_PATTERN;

    /**
     * Forwarded inside CustomFieldConfiguration; false unless set.
     */
    @StepParameter(value = IGNORE_UPDATES_WITHOUT_CHANGED_FIELDS_PARAMETER_NAME, optional = true)
    private boolean ignoreUpdatesWithoutChangedFields = false;


    /**
     * When false, which is the default, init swaps in a no-op strategy instead of the daily one.
     */
    @StepParameter(value = CLEANUP_ENABLED_PARAMETER, optional = true)
    protected boolean cleanupEnabled = false;


    /**
     * Bound from its own step parameters even when cleanup is disabled, but handed to the importer
     * only if cleanupEnabled is true.
     */
    @StepParameterObject
    private OnceEveryDayCleanupStrategy baseCleanupStrategy = new OnceEveryDayCleanupStrategy();

    /**
     * Assigned only in initCleanupStrategy, so it is null until init runs, and
     * retrieveUpdatedItems relies on that order.
     */
    private IWorkItemCleanupStrategy resolvedCleanupStrategy;

    /**
     * These three global indexes are written by the fields importer on each scan.
     */
    @GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
    private PolarionCustomFieldIndex polarionCustomFieldIndex;

    @GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
    private PolarionWorkItemLinkRoleIndex polarionWorkItemLinkRoleIndex;

    @GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
    private PolarionWorkItemTypeIndex polarionWorkItemTypeIndex;


    @Override
    protected void init() throws BugTrackerException {
        initCleanupStrategy();
    }

    private void initCleanupStrategy() {
        if (cleanupEnabled) {
            resolvedCleanupStrategy = baseCleanupStrategy;
        } else {
            resolvedCleanupStrategy = new NoOpCleanupStrategy();
        }
    }

    @Override
    protected WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(
            long lastScanTimestamp
    ) throws BugTrackerException, StorageException {
        // The client is closed by try-with-resources both on normal return and before the catch
        // block handles a failure.
        try (PolarionServiceClient polarionClient = new PolarionServiceClient(
                connectorId, new PolarionServiceClient.Credentials(url, userName, password)
        )) {
            PolarionFieldsImporter fieldsImporter = new PolarionFieldsImporter(
                    polarionDocumentLocation.getProjectId(),
                    polarionClient
            );

            // Resolves the configured type pairs against Polarion and records the result in
            // polarionWorkItemTypeIndex.
            List<PolarionWorkItemType> workItemTypes = fieldsImporter.retrieveIncludedPolarionWorkItemTypes(
                    polarionWorkItemTypeIndex,
                    includedWorkItemTypes
            );

            // Definitions are fetched only for the type IDs taken from the first entry of each
            // included pair.
            TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFields =
                    fieldsImporter.retrieveAndStoreCustomFieldDefinitions(
                            polarionCustomFieldIndex,
                            includedWorkItemTypes.extractFirstList()
                    );

            List<PolarionWorkItemLinkRole> workItemLinkRoles = fieldsImporter.retrieveAndStorePolarionWorkItemLinkRoles(
                    polarionWorkItemLinkRoleIndex,
                    false
            );

            // connectorId, url, credentials and initialTimestamp come from the base class. The
            // link pattern is compiled again on every scan, and a malformed pattern throws
            // PatternSyntaxException, which the catch below does not handle.
            PolarionImportConfiguration configuration = new PolarionImportConfiguration(
                    polarionDocumentLocation,
                    polarionClient,
                    workItemTypes,
                    new PolarionImportConfiguration.CustomFieldConfiguration(
                            customFields,
                            includedCustomFieldIds,
                            ignoreUpdatesWithoutChangedFields
                    ),
                    workItemLinkRoles,
                    includedWorkItemLinkRoles,
                    connectorId,
                    Instant.ofEpochMilli(initialTimestamp),
                    Pattern.compile(workItemLinkPattern),
                    resolvedCleanupStrategy
            );

            // getCurrentImportStart is supplied by the base class and ties this import run to its
            // start time.
            PolarionWorkItemImporter importer = new PolarionWorkItemImporter(configuration, getCurrentImportStart());
            return importer.importWorkItems(previousIssueIndex, specItemLatestRevisionCacheIndex, lastScanTimestamp);
        } catch (PolarionServerException | PolarionSessionException | InterruptedException ex) {
            // On these failures the scan reports no changed items and an empty map, so the step
            // completes as if nothing had changed.
            LOGGER.error("Failed to import specification items: " + ex.getMessage(), ex);
            return new WorkItemUpdateResult<>(Collections.emptyList(), Collections.emptyMap());
        }
    }

    @Override
    protected IssueIndexBase<SpecItem> getWorkItemIndex() {
        // Returns the previous-revision, read-only index rather than a writable current one.
        return previousIssueIndex;
    }

    @Override
    protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
        // Unlike getWorkItemIndex, this returns an index opened with read-write access.
        return specItemHistoryIndex;
    }
}
