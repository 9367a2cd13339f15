/*
 * Serves UI data for a whole Simulink model, one of its subsystems, or a Stateflow subchart.
 * processQuery stores the history option in a field, loadModel reads the model through the binary
 * element index, and findModelElement walks the slash-separated sub-system name down the block
 * tree, handing over to findChart once it reaches a Stateflow block. The service is also the model
 * resolver passed to SimulinkBlockUIData, and its resolveModelPath uses the stored history option
 * to find model paths in the model info index. The opaque-libraries option feeds both the UI data
 * and the content hash.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.ui.SimulinkBlockUIData;
import org.solmerio.lib.simulink.ui.SimulinkChartUiData;
import org.solmerio.lib.simulink.ui.SimulinkUiDataBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * {@link SimulinkModel} view service.
 */
@ASolmeRioService(id = "simulink-model/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the content for the specified sub system of a simulink "
		+ "model (mdl and slx) or the model itself.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SimulinkModel",
		description = "Returns the content for the element provided after the slash.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "sub-system",
		description = "Specifies the sub system to be returned. If not set, the UI data for the model itself will be returned.")
public class SimulinkModelService extends ResourceServiceBase implements SimulinkBlockUIData.IModelResolver {

	/** The parameter used to specify the sub-system (optional). */
	public static final String SUB_SYSTEM_PARAMETER = "sub-system";

	/** History access option to use. */
	private HistoryAccessOption historyAccessOption;

	// The field has to be set before loadModel and before any resolveModelPath call made while the
	// UI data is built, because both read it.
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		this.historyAccessOption = historyAccessOption;

		// A missing sub-system parameter becomes the empty string, which findModelElement answers
		// with the whole model.
		String subSystemQualifiedName = query.getStringParameter(SUB_SYSTEM_PARAMETER, "");

		return findModelElement(loadModel(uniformPath), subSystemQualifiedName);
	}

	/**
	 * Loads the {@link SimulinkModel} for the given path or throws an error if
	 * nothing is found.
	 */
	private SimulinkModel loadModel(String uniformPath) throws ServiceException, StorageException {
		// An empty result from the loader becomes a BadRequestException naming the requested path.
		return new LazyModelLoader(openProjectIndex(BinaryElementIndex.class, historyAccessOption), getLogger())
				.getModelByUniformPath(uniformPath)
				.orElseThrow(() -> new BadRequestException("Unknown element: " + uniformPath));
	}

	/**
	 * Finds the model element with the given name or throws an error if nothing
	 * is found.
	 */
	private SimulinkUiDataBase findModelElement(SimulinkModel model, String qualifiedName)
			throws BadRequestException, StorageException {

		// Its pattern predicate is passed to every SimulinkBlockUIData built below.
		SimulinkOpaqueLibrariesOption option = loadSimulinkOpaqueLibrariesOption();

		List<String> names = SimulinkUtils.splitSimulinkId(qualifiedName);

		// An empty name, or one that splits into no segments, returns UI data for the model
		// itself.
		if (StringUtils.isEmpty(qualifiedName) || names.isEmpty()) {
			return new SimulinkBlockUIData(model, this, option.getOpaqueLibrariesPatternAsPredicate());
		}

		// The first segment must equal the model name, and the walk starts at the model with
		// segment 1. Example: "M/A/B" on model "M" visits sub-block A and then B.
		if (!names.get(0).equals(model.getName())) {
			throw new BadRequestException("Unknown model element: " + qualifiedName);
		}

		SimulinkBlock block = model;
		for (int i = 1; i < names.size(); ++i) {
			block = block.getSubBlock(names.get(i));

			if (block == null) {
				throw new BadRequestException("Unknown model element: " + qualifiedName);
			}

			// From here on, the remaining segments are state labels inside the chart. For example,
			// "M/SF/S1" hands ["S1"] to findChart. If the Stateflow block is the last segment, the
			// list is empty and the chart itself is returned.
			if (block instanceof StateflowBlock) {
				return findChart(((StateflowBlock) block).getChart(), names.subList(i + 1, names.size()));
			}
		}

		return new SimulinkBlockUIData(block, this, option.getOpaqueLibrariesPatternAsPredicate());
	}

	/** Load predicate defining opaque libraries from Melnevo project preferences. */
	private SimulinkOpaqueLibrariesOption loadSimulinkOpaqueLibrariesOption() throws StorageException {
		// The option index is opened with a null history option rather than the one stored from
		// the query.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);

		@SuppressWarnings("unchecked")
		SimulinkOpaqueLibrariesOption option = ProjectOptionRegistry.getInstance()
				.getOption("<p>", "simulink.opaque-libraries", null, SimulinkOpaqueLibrariesOption.class,
						projectOptionIndex);

		// A stored option is used as is. Otherwise a default-constructed option is returned, so
		// callers never get null.
		if (option == null) {
			return new SimulinkOpaqueLibrariesOption();
		} else {
			return option;
		}
	}

	/**
	 * Builds UI data for the chart determined by following the given list of
	 * states or throws an error if no such chart exists.
	 */
	private static SimulinkChartUiData findChart(StateflowChart chart, List<String> names) throws BadRequestException {
		// Each label must name a state that is a subchart, and the walk descends into that state's
		// subviewer. A missing state, or one that is not a subchart, throws an error listing all
		// labels and the id of the chart where the lookup stopped.
		for (String name : names) {
			StateflowState state = chart.getStateByLabel(name);
			if (state != null && state.isSubChart()) {
				chart = state.getSubViewer();
			} else {
				throw new BadRequestException("No state " + names + " found in " + chart.getResolvedId());
			}
		}

		return new SimulinkChartUiData(chart);
	}

	/**
	 * Tries to resolve the containing model of simulink blocks by looking up
	 * the model info index.
	 */
	@Override
	public String resolveModelPath(String modelName, String containedBlock) {
		// Returns null when no model contains the block or when storage access fails; the failure
		// is logged, not thrown.
		try {
			SimulinkModelInfoIndex modelInfoIndex = openProjectIndex(SimulinkModelInfoIndex.class, historyAccessOption);
			List<String> uniformPaths = modelInfoIndex.getUniformPathsForBlockId(containedBlock);

			if (uniformPaths.isEmpty()) {
				return null;
			} else {
				// If several models contain the block, the first path is used and a warning lists
				// all candidates.
				if (uniformPaths.size() > 1) {
					getLogger().warn("Found multiple possible candidates for lookup of block reference "
							+ containedBlock + ": " + uniformPaths);
				}

				return uniformPaths.get(0);
			}
		} catch (StorageException e) {
			getLogger().error("Failed to access storage for reference lookup of " + containedBlock, e);
			return null;
		}
	}

	// Appends an MD5 digest of the option's JSON to the base hash. Responses for the same model
	// therefore get different hashes when the opaque-libraries setting differs.
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
		return super.generateContentHash(query)
				+ Digester.createMD5Digest(JsonUtils.serializeToJSON(loadSimulinkOpaqueLibrariesOption()));
	}
}
