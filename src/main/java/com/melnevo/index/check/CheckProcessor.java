package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The processor which analyzes the project and provides the information to the
 * extraction context so that the custom checks can be executed. During analysis
 * all findings are collected and stored in the findings index.
 */
@ASolmeRioProcessor
public class CheckProcessor extends CheckProcessorBase {

	/** The index to synchronize the findings to */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The index to read the schema from */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** The index to read the check phase results from */
	@ASolmeRioFieldParameter(parameter = "check-phase-results", attribute = "r-index")
	public CheckPhaseResultIndex resultIndex;

	/** The index to read the inverted check phase results from */
	@ASolmeRioFieldParameter(parameter = "inv-check-phase-results", attribute = "r-index")
	public InvertedCheckPhaseResultIndex invertedResultIndex;

	/** The partition to store findings in */
	private static final String CHECK_FINDING_PARTITION = "checks";

	/** The {@link CheckInstance} that is currently being executed. */
	private CheckInstance executedCheck;

	/** The context for a file being analyzed. */
	private CheckContext context;

	/** A list of all enabled checks */
	private final List<String> enabledChecks = new ArrayList<String>();

	/** The checks to execute during analysis. */
	private Collection<CheckInstance> checks;

	/** The options for the checks */
	@ASolmeRioFieldParameter(parameter = "options", attribute = "value", description = "Options that are injected into the custom checks.")
	public String options;

	/**
	 * Add the identifier of a check which should be executed during analysis.
	 */
	@ASolmeRioParameter(name = "enabled-checks", description = "A list of all enabled checks that are to be executed by this processor.")
	public void addEnabledCheck(
			@ASolmeRioAttribute(name = "identifier", description = "Identifier of the check that is to be executed.") String checkIdentifier) {
		// Null identifiers fail here, when the processor is configured.
		CCSMAssert.isNotNull(checkIdentifier);
		enabledChecks.add(checkIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// initialize all requested checks
		getProcessorInfo().getProfilingMonitor().startProfiling("Initialization");
		// Checks must be initialized and hold the shared context before any element is analyzed.
		initializeChecks();
		getProcessorInfo().getProfilingMonitor().stopProfiling("Initialization");

		// execute each check on each file
		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		for (TokenElementInfo tokenElementInfo : elements) {
			// Completely filtered elements run no checks. They are still added or changed keys, so
			// updateFindingsInIndex stores an empty findings list for them.
			if (!tokenElementInfo.isFilteredCompletely()) {
				analyzeElement(tokenElementInfo);
			}
		}

		// This runs only after every element is analyzed, because it reads the findings collected
		// in the shared context.
		updateFindingsInIndex();

		return null;
	}

	private void initializeChecks() throws SolmeRioException {
		try {
			checks = CheckRegistry.getInstance().instantiateChecks(enabledChecks, getLogger());

			CheckOptionStore store = CheckOptionStore.deserializeFromXml(options);

			// One context is shared by all checks and is reset for each element.
			context = new CheckContext(getLogger(), resultIndex, invertedResultIndex); // create
			// context
			for (CheckInstance check : checks) {
				// Options are applied before initialize so that initialize already sees the
				// configured values.
				store.applyCheckOptions(check);

				check.initialize();

				// register the context in all checks
				check.setContext(context);
			}
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Update the findings in the {@link #findingsIndex}. For this we first
	 * remove all deleted files and then entries for the added or changed files
	 * are set with their new findings.
	 */
	private void updateFindingsInIndex() throws StorageException {
		// remove all deleted files because their findings also need to be removed
		findingsIndex.removeFindings(CHECK_FINDING_PARTITION, contentDelta.getDeletedKeysAsStrings());

		ListMap<String, IndexFinding> pathToFindingsMapping = context.getUniformPathToFindings();
		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);
			// Paths without findings get an empty list instead of being skipped, so their earlier
			// findings are replaced by none.
			if (findingsForPath == null) {
				findingsForPath = CollectionUtils.emptyList();
			}
			findingsList.add(path, new ArrayList<>(findingsForPath));
		}

		// add or change the findings for the added or changed files
		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, schemaIndex.getFindingsSchema());
	}

	private void analyzeElement(TokenElementInfo element) throws SolmeRioException {
		// Reset drops the data of the previous element before any check runs on this one.
		context.reset(element);
		for (CheckInstance instance : checks) {
			// Checks that do not support the element's language are skipped without profiling.
			if (!instance.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
				continue;
			}

			getProcessorInfo().getProfilingMonitor().startProfiling(instance.getCheckInfo().getCheckClassName());
			// This must be set before prepareContext, which reads the check's parameters from it.
			executedCheck = instance;
			prepareContext(context);
			try {
				// execute the check for the element
				executedCheck.execute();
			} catch (CheckException e) {
				getLogger().error("Error executing custom check '" + instance.getCheckInfo().getName() + "' on "
						+ element + ". Skipping check.", e);
			} catch (Throwable e) {
				getLogger().error("Critical error executing custom check '" + instance.getCheckInfo().getName()
						+ "' on " + element + ". Skipping check.", e);
			}
			getProcessorInfo().getProfilingMonitor().stopProfiling(instance.getCheckInfo().getCheckClassName());
		}
	}

	/**
	 * Create all necessary objects of the context that are required by the
	 * current check. If the objects are already created they are reused, so
	 * that the current check can access the objects too.
	 */
	private void prepareContext(CheckContext context) throws SolmeRioException {
		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();

		context.setCheckName(checkInfo.getName());

		// Both creators return early when their tree exists, so several checks on one element
		// build each tree at most once.
		if (parameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			createUnfilteredAbstractSyntaxTree(context);
			createFilteredAbstractSyntaxTree(context);
		}

		// Type tracking is built once per element, for the first check that asks for it.
		if (!context.hasTypeTracking() && parameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			createTypeTracking(context);
		}

		if (parameters.contains(ECheckParameter.CLANG)) {
			createClangTranslationUnit(context);
		}
	}
}
