/*
 * Serves the content of a Simulink model, or of one element inside it, as UI data. processQuery
 * resolves the requested path, loads the model through loadModel and walks the "sub-system"
 * parameter down the block tree in findModelElement, switching to findChart once a Stateflow block
 * is reached. The history option stored by processQuery is shared with loadModel and
 * resolveModelPath, so both depend on processQuery having run first. As the model resolver handed
 * to SimulinkBlockUIData, the class maps a contained block ID to a model path. The content hash
 * folds in the opaque-libraries option so that a change to that option changes the hash.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;

import java.util.List;
import java.util.Optional;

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
 * Returns the UI data for a specific model element or the model itself.
 */
@ASolmeRioService(id = "simulink-model/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the content for the specified sub system of a simulink model (mdl and slx) or the model itself.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SimulinkModel", description = "Returns the content for the element provided after the slash.")
@ASolmeRioServiceParameterDoc(methods = {
		EHttpMethod.GET }, name = "sub-system", description = "Specifies the sub system to be returned. "
				+ "If not set, the UI data for the model itself will be returned.")
public class SimulinkModelService extends ResourceServiceBase implements SimulinkBlockUIData.IModelResolver {

	/** Parameter that specifies which sub system to return. */
	public static final String SUB_SYSTEM_PARAMETER = "sub-system";

	// Written by processQuery and read later by loadModel and resolveModelPath, so it holds the
	// option of the most recent query.
	private HistoryAccessOption historyAccessOption;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {

		this.historyAccessOption = historyAccessOption;
		// The empty default leads findModelElement to return the whole model.
		String subSystemQualifiedName = query.getStringParameter(SUB_SYSTEM_PARAMETER, "");

		// An empty result becomes a BadRequestException, the same error as a model that cannot be
		// loaded.
		Optional<String> resolvedPath = resolveUniqueArchitectureElementPath(uniformPath, historyAccessOption);

		return findModelElement(
				loadModel(resolvedPath.orElseThrow(() -> new BadRequestException("Unknown element: " + uniformPath))),
				subSystemQualifiedName);
	}

	/** Loads the model with the given path. */
	private SimulinkModel loadModel(String uniformPath) throws ServiceException, StorageException {
		// Reads the model from the binary element index at the history state stored in the field,
		// which is why processQuery assigns the field first.
		return new LazyModelLoader(openProjectIndex(BinaryElementIndex.class, historyAccessOption), getLogger())
				.getModelByUniformPath(uniformPath)
				.orElseThrow(() -> new BadRequestException("Unknown element: " + uniformPath));
	}

	/**
	 * Finds the element with the given qualified name (example:
	 * "MyModel/Subsystem/Level 2/State 1"). If no qualified name is given, the
	 * UI data for the whole model is returned. If no such element can be found
	 * in the provided model, a {@link BadRequestException} is thrown.
	 */
	private SimulinkUiDataBase findModelElement(SimulinkModel model, String qualifiedName)
			throws BadRequestException, StorageException {

		SimulinkOpaqueLibrariesOption option = this.loadSimulinkOpaqueLibrariesOption();

		// Both checks are needed, because an empty or unsplittable name asks for the model itself.
		List<String> names = SimulinkUtils.splitSimulinkId(qualifiedName);
		if (StringUtils.isEmpty(qualifiedName) || names.isEmpty()) {
			return new SimulinkBlockUIData(model, this, option.getOpaqueLibrariesPatternAsPredicate());
		}

		// The first segment must name the model, so "Other/Subsystem" on model "MyModel" is
		// rejected.
		if (!names.get(0).equals(model.getName())) {
			throw new BadRequestException("Unknown model element: " + qualifiedName);
		}

		// The loop starts at index 1 because segment 0 is the model, which is already the starting
		// block.
		SimulinkBlock block = model;
		for (int i = 1; i < names.size(); ++i) {
			block = block.getSubBlock(names.get(i));
			if (block == null) {
				throw new BadRequestException("Unknown model element: " + qualifiedName);
			}

			// A Stateflow block ends the block walk and hands the remaining segments to the chart
			// lookup. For [MyModel, Sub, Chart, State 1] with Chart at i=2, subList(3, 4) yields
			// [State 1].
			if (block instanceof StateflowBlock) {
				StateflowBlock stateflowBlock = (StateflowBlock) block;
				return findChart(stateflowBlock.getChart(), names.subList(i + 1, names.size()));
			}
		}

		// Reached only when no Stateflow block occurs on the path, so block is the last named
		// sub-block.
		return new SimulinkBlockUIData(block, this, option.getOpaqueLibrariesPatternAsPredicate());
	}

	private SimulinkOpaqueLibrariesOption loadSimulinkOpaqueLibrariesOption() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		SimulinkOpaqueLibrariesOption option = ProjectOptionRegistry.getInstance().getOption("<p>",
				"simulink.opaque-libraries", null, SimulinkOpaqueLibrariesOption.class, projectOptionIndex);
		// A missing stored option falls back to a newly constructed default.
		return option == null ? new SimulinkOpaqueLibrariesOption() : option;
	}

	/**
	 * Finds a chart by traversing down the state hierarchy of the given chart
	 * following the given names.
	 */
	private static SimulinkChartUiData findChart(StateflowChart chart, List<String> names) throws BadRequestException {
		// If names is empty the loop does nothing and the given chart itself is returned.
		StateflowChart currentChart = chart;
		for (String name : names) {
			StateflowState state = currentChart.getStateByLabel(name);
			// Only states that are sub-charts can be descended into, so a plain state on the path
			// counts as not found.
			if (state == null || !state.isSubChart()) {
				throw new BadRequestException("No state " + names + " found in " + currentChart.getResolvedId());
			}

			// Each matched state's sub-viewer becomes the chart in which the next label is looked
			// up.
			currentChart = state.getSubViewer();
		}

		return new SimulinkChartUiData(currentChart);
	}

	/** {@inheritDoc} */
	@Override
	public String resolveModelPath(String modelName, String containedBlock) {
		try {
			// Called back through the resolver interface while UI data is built, using the history
			// option stored by processQuery.
			SimulinkModelInfoIndex modelInfoIndex = openProjectIndex(SimulinkModelInfoIndex.class, historyAccessOption);
			List<String> uniformPaths = modelInfoIndex.getUniformPathsForBlockId(containedBlock);
			if (uniformPaths.isEmpty()) {
				return null;
			}
			// With several candidates the first path is still returned and the ambiguity is only
			// logged.
			if (uniformPaths.size() > 1) {
				getLogger().warn("Found multiple possible candidates for lookup of block reference " + containedBlock
						+ ": " + uniformPaths);
			}
			return uniformPaths.get(0);
		} catch (StorageException e) {
			getLogger().error("Failed to access storage for reference lookup of " + containedBlock, e);
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws StorageException, BadRequestException {
		// The MD5 digest of the option serialized to JSON is appended to the base hash, so
		// changing the opaque-libraries setting changes the hash.
		return super.generateContentHash(query)
				+ Digester.createMD5Digest(JsonUtils.serializeToJSON(loadSimulinkOpaqueLibrariesOption()));
	}

}
