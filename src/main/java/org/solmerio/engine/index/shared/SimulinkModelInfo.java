package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.ui.StateflowNodeUiData;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * List of Simulink block IDs. Instances of this class contain the sorted list
 * of all block IDs within a Simulink model, including the Stateflow nodes and
 * transitions.
 */
public class SimulinkModelInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Model name. */
	private final String modelName;

	/** Block IDs appearing in this model. */
	private final List<String> blockIds = new ArrayList<String>();

	/** Constructor. */
	public SimulinkModelInfo(SimulinkModel model) {
		this.modelName = model.getName();
		// The depth-first order does not matter because the list is sorted at the end.
		blockIds.addAll(CollectionUtils
				.map(SimulinkUtils.listBlocksDepthFirst(model),
						SimulinkElementBase::getId));

		// Models without a Stateflow machine contribute only their block IDs.
		if (model.getStateflowMachine() != null) {
			// include the full chart hierarchy
			for (StateflowChart chart : model.getStateflowMachine().getCharts()) {
				listChartElements(chart);
			}
		}

		// Sorting last makes the result independent of traversal order; duplicate IDs are kept.
		Collections.sort(blockIds);
	}

	/** Recursively list all nodes and transitions from a chart and its children. */
	private void listChartElements(StateflowChart chart) {
		listNodes(chart, chart.getNodes());

		// add all transitions on this chart
		for (StateflowTransition transition : SimulinkUtils
				.getAllTransitions(chart)) {
			// Transition IDs get the resolved ID of the chart that holds them, joined with "/",
			// the same form used for nodes.
			blockIds.add(chart.getResolvedId() + "/"
					+ StateflowNodeUiData.extractId(transition.getId()));
		}
	}

	/**
	 * Recursively list all nodes (in this case including the id of the current
	 * chart).
	 */
	private void listNodes(StateflowChart chart,
			Collection<StateflowNodeBase> nodes) {
		for (StateflowNodeBase node : nodes) {
			blockIds.add(chart.getResolvedId() + "/"
					+ StateflowNodeUiData.extractId(node.getId()));

			// Only states have child nodes. Sub-charts go through listChartElements, so their
			// transitions are added too, prefixed with the sub-chart's own ID.
			if (node instanceof StateflowState) {
				// descend to all child states
				listNodes(chart, ((StateflowState) node).getNodes());

				// descend into sub charts
				if (((StateflowState) node).isSubChart()) {
					listChartElements(((StateflowState) node).getSubViewer());
				}
			}
		}
	}

	/** @see #modelName */
	public String getModelName() {
		return modelName;
	}

	/** @see #blockIds */
	public List<String> getBlockIds() {
		// Returns the internal list, so changes made by callers alter this info and may break its
		// sort order.
		return blockIds;
	}
}
