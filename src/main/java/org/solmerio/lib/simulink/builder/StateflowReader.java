package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowElementBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/**
 * Reads the Stateflow part of a model into its {@link StateflowMachine} and attaches the charts to
 * their {@link StateflowBlock}s. Two forms are read:
 * <ul>
 * <li>the flat form of .mdl files, where each chart, state, junction and transition is a section
 * of its own with an "id", and states name their parent in "treeNode", junctions and transitions
 * in "linkNode" (first entry);</li>
 * <li>the nested form of <code>stateflow.xml</code> (.slx), where the elements of a chart or state
 * are in its "Children" section and are numbered by their "SSID".</li>
 * </ul>
 * In both, "instance" sections link a chart (by id) to the block showing it (by its path).
 */
/* package */ class StateflowReader {

	/** Kinds of chart elements. */
	private static final String STATE = "state";

	/** Kinds of chart elements. */
	private static final String JUNCTION = "junction";

	/** Kinds of chart elements. */
	private static final String TRANSITION = "transition";

	/** Section holding the children in the nested form. */
	private static final String CHILDREN = "Children";

	/** The model. */
	private final SimulinkModel model;

	/** The machine being filled. */
	private final StateflowMachine machine;

	/** Logger for inconsistencies. */
	private final ILogger logger;

	/** Name of the file, for messages. */
	private final String originId;

	/** The charts by id. */
	private final Map<String, StateflowChart> chartsById = new HashMap<>();

	/** Constructor. */
	/* package */ StateflowReader(SimulinkModel model, ILogger logger, String originId) {
		this.model = model;
		this.machine = new StateflowMachine(model);
		this.logger = logger;
		this.originId = originId;
	}

	/** Reads the flat form of an .mdl "Stateflow" section and sets the machine of the model. */
	/* package */ void readFlat(MdlSection stateflowSection) {
		for (MdlSection chartSection : stateflowSection.getSubSections("chart")) {
			createChart(chartSection);
		}

		Map<String, MdlSection> sectionsById = new HashMap<>();
		for (MdlSection section : stateflowSection.getSubSections()) {
			if (section.getParameter("id") != null) {
				sectionsById.put(section.getParameter("id"), section);
			}
		}

		Map<String, StateflowElementBase> elementsById = new HashMap<>();
		for (MdlSection section : stateflowSection.getSubSections()) {
			if (STATE.equals(section.getName()) || JUNCTION.equals(section.getName())) {
				getOrCreateFlatNode(section.getParameter("id"), sectionsById, elementsById, new HashSet<>());
			}
		}

		for (MdlSection section : stateflowSection.getSubSections(TRANSITION)) {
			String parentId = firstEntry(section.getParameter("linkNode"));
			Object parent = getFlatParent(parentId, sectionsById, elementsById);
			if (parent == null) {
				logger.warn("Unknown parent " + parentId + " of transition " + section.getParameter("id") + " in " + originId);
				continue;
			}
			StateflowTransition transition = new StateflowTransition(shownChart(parent), getSsid(section));
			copyParameters(section, transition);
			transition.setNodes(findFlatNode(section.getFirstSubSection("src"), elementsById),
					findFlatNode(section.getFirstSubSection("dst"), elementsById));
			addToParent(parent, transition);
		}

		attachInstances(stateflowSection.getSubSections("instance"));
	}

	/**
	 * Returns the node with the given id from the flat form, creating it (and its parents) if
	 * needed. Returns <code>null</code> for unknown ids, cycles and sections that are no nodes.
	 */
	private StateflowNodeBase getOrCreateFlatNode(String id, Map<String, MdlSection> sectionsById,
			Map<String, StateflowElementBase> elementsById, Set<String> idsInCreation) {
		if (elementsById.containsKey(id)) {
			return (StateflowNodeBase) elementsById.get(id);
		}
		MdlSection section = sectionsById.get(id);
		if (section == null || !idsInCreation.add(id)
				|| !(STATE.equals(section.getName()) || JUNCTION.equals(section.getName()))) {
			return null;
		}

		String parentId;
		if (STATE.equals(section.getName())) {
			parentId = firstEntry(section.getParameter("treeNode"));
		} else {
			parentId = firstEntry(section.getParameter("linkNode"));
		}
		Object parent = chartsById.get(parentId);
		if (parent == null) {
			parent = getOrCreateFlatNode(parentId, sectionsById, elementsById, idsInCreation);
		}
		if (!(parent instanceof StateflowChart) && !(parent instanceof StateflowState)) {
			logger.warn("Unknown parent " + parentId + " of Stateflow " + section.getName() + " " + id + " in " + originId);
			return null;
		}

		StateflowNodeBase node = createNode(section, shownChart(parent));
		elementsById.put(id, node);
		addToParent(parent, node);
		return node;
	}

	/** Returns the chart or state with the given id of the flat form, or <code>null</code>. */
	private Object getFlatParent(String id, Map<String, MdlSection> sectionsById,
			Map<String, StateflowElementBase> elementsById) {
		if (chartsById.containsKey(id)) {
			return chartsById.get(id);
		}
		StateflowNodeBase node = getOrCreateFlatNode(id, sectionsById, elementsById, new HashSet<>());
		if (node instanceof StateflowState) {
			return node;
		}
		return null;
	}

	/** Returns the node named by the "id" of the given transition end section, or <code>null</code>. */
	private static StateflowNodeBase findFlatNode(MdlSection endSection, Map<String, StateflowElementBase> elementsById) {
		if (endSection == null) {
			return null;
		}
		StateflowElementBase element = elementsById.get(endSection.getParameter("id"));
		if (element instanceof StateflowNodeBase) {
			return (StateflowNodeBase) element;
		}
		return null;
	}

	/** Reads the nested form of <code>stateflow.xml</code> and sets the machine of the model. */
	/* package */ void readNested(MdlSection stateflowSection) {
		List<MdlSection> instances = new ArrayList<>();
		collectNested(stateflowSection, instances);
		attachInstances(instances);
	}

	/** Reads the charts below the given section and collects the instance sections. */
	private void collectNested(MdlSection section, List<MdlSection> instances) {
		for (MdlSection subSection : section.getSubSections()) {
			if ("chart".equals(subSection.getName())) {
				StateflowChart chart = createChart(subSection);
				Map<String, StateflowNodeBase> nodesBySsid = new HashMap<>();
				List<MdlSection> transitionSections = new ArrayList<>();
				List<Object> transitionParents = new ArrayList<>();
				readNestedChildren(subSection, chart, nodesBySsid, transitionSections, transitionParents);
				for (int i = 0; i < transitionSections.size(); i++) {
					createNestedTransition(transitionSections.get(i), transitionParents.get(i), nodesBySsid);
				}
			} else if ("instance".equals(subSection.getName())) {
				instances.add(subSection);
			} else {
				collectNested(subSection, instances);
			}
		}
	}

	/**
	 * Creates the nodes in the "Children" section of the given chart or state section and
	 * collects the transitions, which are created once all nodes of the chart are known.
	 */
	private void readNestedChildren(MdlSection section, Object parent, Map<String, StateflowNodeBase> nodesBySsid,
			List<MdlSection> transitionSections, List<Object> transitionParents) {
		for (MdlSection children : section.getSubSections(CHILDREN)) {
			for (MdlSection child : children.getSubSections()) {
				if (STATE.equals(child.getName()) || JUNCTION.equals(child.getName())) {
					StateflowNodeBase node = createNode(child, shownChart(parent));
					nodesBySsid.put(getSsid(child), node);
					addToParent(parent, node);
					if (node instanceof StateflowState) {
						readNestedChildren(child, node, nodesBySsid, transitionSections, transitionParents);
					}
				} else if (TRANSITION.equals(child.getName())) {
					transitionSections.add(child);
					transitionParents.add(parent);
				}
			}
		}
	}

	/** Creates a transition of the nested form; its ends name their nodes by "SSID". */
	private void createNestedTransition(MdlSection section, Object parent, Map<String, StateflowNodeBase> nodesBySsid) {
		StateflowTransition transition = new StateflowTransition(shownChart(parent), getSsid(section));
		copyParameters(section, transition);
		transition.setNodes(findNestedNode(section.getFirstSubSection("src"), nodesBySsid),
				findNestedNode(section.getFirstSubSection("dst"), nodesBySsid));
		addToParent(parent, transition);
	}

	/** Returns the node named by the "SSID" of the given transition end section, or <code>null</code>. */
	private static StateflowNodeBase findNestedNode(MdlSection endSection, Map<String, StateflowNodeBase> nodesBySsid) {
		if (endSection == null || endSection.getParameter("SSID") == null) {
			return null;
		}
		return nodesBySsid.get(endSection.getParameter("SSID"));
	}

	/** Creates a chart of the machine from its section. */
	private StateflowChart createChart(MdlSection chartSection) {
		String name = chartSection.getParameter("name");
		if (name == null) {
			name = "";
		}
		StateflowChart chart = new StateflowChart(machine, name.substring(name.lastIndexOf('/') + 1));
		machine.addChart(chart);
		chartsById.put(chartSection.getParameter("id"), chart);
		return chart;
	}

	/** Creates a state or junction from its section. */
	private static StateflowNodeBase createNode(MdlSection section, StateflowChart chart) {
		StateflowNodeBase node;
		if (STATE.equals(section.getName())) {
			node = new StateflowState(chart, getSsid(section));
		} else {
			node = new StateflowJunction(chart, getSsid(section));
		}
		copyParameters(section, node);
		return node;
	}

	/** Returns the chart that shows the children of the given chart or state. */
	private static StateflowChart shownChart(Object parent) {
		if (parent instanceof StateflowChart) {
			return (StateflowChart) parent;
		}
		StateflowState state = (StateflowState) parent;
		if (state.isSubChart()) {
			return state.getSubViewer();
		}
		return state.getChart();
	}

	/** Adds a node or transition to the given chart or state. */
	private static void addToParent(Object parent, Object element) {
		if (parent instanceof StateflowChart) {
			if (element instanceof StateflowTransition) {
				((StateflowChart) parent).addTransition((StateflowTransition) element);
			} else {
				((StateflowChart) parent).addNode((StateflowNodeBase) element);
			}
		} else if (element instanceof StateflowTransition) {
			((StateflowState) parent).addTransition((StateflowTransition) element);
		} else {
			((StateflowState) parent).addNode((StateflowNodeBase) element);
		}
	}

	/** Links the charts to the blocks named by the instances and sets the machine of the model. */
	private void attachInstances(List<MdlSection> instances) {
		for (MdlSection instance : instances) {
			StateflowChart chart = chartsById.get(instance.getParameter("chart"));
			String path = instance.getParameter("name");
			if (chart == null || path == null) {
				continue;
			}
			SimulinkBlock block = model.getBlock(path);
			if (block == null) {
				block = model.getBlock(model.getName() + "/" + path);
			}
			if (block instanceof StateflowBlock) {
				((StateflowBlock) block).setChart(chart);
			} else {
				logger.warn("No Stateflow block " + path + " found for chart " + chart.getName() + " in " + originId);
			}
		}
		if (!machine.getCharts().isEmpty()) {
			model.setStateflowMachine(machine);
		}
	}

	/** Copies the parameters of a section to an element. */
	private static void copyParameters(MdlSection section, StateflowElementBase element) {
		for (int i = 0; i < section.getParameters().size(); i++) {
			element.setParameter(section.getParameters().getFirst(i), section.getParameters().getSecond(i));
		}
	}

	/** Returns the SSID of an element section (in .mdl "ssIdNumber", else its "id"). */
	private static String getSsid(MdlSection section) {
		for (String name : new String[] { "SSID", "ssIdNumber", "id" }) {
			if (section.getParameter(name) != null) {
				return section.getParameter(name);
			}
		}
		return "";
	}

	/** Returns the first entry of an array value such as <code>[2 0 0 0]</code>, or <code>null</code>. */
	private static String firstEntry(String array) {
		if (array == null) {
			return null;
		}
		String[] entries = array.replace("[", "").replace("]", "").trim().split("[,;\\s]+");
		if (entries.length == 0 || entries[0].isEmpty()) {
			return null;
		}
		return entries[0];
	}
}
