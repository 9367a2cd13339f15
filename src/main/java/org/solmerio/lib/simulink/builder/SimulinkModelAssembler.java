package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;

/**
 * Builds the block tree of a {@link SimulinkModel} from the sections of a model file: the model
 * section with its parameters, block parameter defaults and root system. Systems hold blocks and
 * lines; a line names its source and destinations either by block name and port (.mdl:
 * "SrcBlock", "SrcPort", "DstBlock", "DstPort") or by block SID and port (.slx: "Src", "Dst", e.g.
 * <code>12#out:1</code>), and branches into "Branch" sections for several destinations.
 */
/* package */ class SimulinkModelAssembler {

	/** Section holding the defaults of block parameters per block type. */
	private static final String BLOCK_PARAMETER_DEFAULTS = "BlockParameterDefaults";

	/** Section holding the defaults of parameters for all blocks. */
	private static final String BLOCK_DEFAULTS = "BlockDefaults";

	/** The block type parameter. */
	private static final String BLOCK_TYPE = "BlockType";

	/** Section of a system. */
	private static final String SYSTEM = "System";

	/** Section of a branch of a line. */
	private static final String BRANCH = "Branch";

	/** Separator of block SID and port in .slx line ends. */
	private static final char SID_PORT_SEPARATOR = '#';

	/** Whether unconnected lines are kept. */
	private final boolean preserveUnconnectedLines;

	/** Logger for inconsistencies of the model file. */
	private final ILogger logger;

	/** Name of the file, for messages. */
	private final String originId;

	/** Constructor. */
	/* package */ SimulinkModelAssembler(boolean preserveUnconnectedLines, ILogger logger, String originId) {
		this.preserveUnconnectedLines = preserveUnconnectedLines;
		this.logger = logger;
		this.originId = originId;
	}

	/**
	 * Builds the model from the model section.
	 *
	 * @param defaultSections
	 *            further sections holding block parameter defaults (from the parts of .slx
	 *            files).
	 * @param modelName
	 *            the name of the model.
	 */
	/* package */ SimulinkModel assemble(MdlSection modelSection, List<MdlSection> defaultSections, String modelName)
			throws SimulinkModelBuildingException {
		boolean library = "Library".equals(modelSection.getName())
				|| "library".equalsIgnoreCase(modelSection.getParameter("BlockDiagramType"));
		SimulinkModel model = new SimulinkModel(modelSection.getName(), modelName, library);
		for (int i = 0; i < modelSection.getParameters().size(); i++) {
			model.setParameter(modelSection.getParameters().getFirst(i), modelSection.getParameters().getSecond(i));
		}
		if (model.getParameter("Name") == null) {
			model.setParameter("Name", modelName);
		}

		List<MdlSection> defaultsHolders = new ArrayList<>(defaultSections);
		defaultsHolders.add(modelSection);
		for (MdlSection holder : defaultsHolders) {
			readDefaults(holder, model);
		}

		MdlSection rootSystem = modelSection.getFirstSubSection(SYSTEM);
		if (rootSystem == null) {
			throw new SimulinkModelBuildingException("No system found in " + originId);
		}
		buildSystem(model, rootSystem);
		return model;
	}

	/** Reads the block parameter defaults of the given section (or of sections below it). */
	private static void readDefaults(MdlSection holder, SimulinkModel model) {
		for (MdlSection section : holder.getSubSections()) {
			if (BLOCK_PARAMETER_DEFAULTS.equals(section.getName())) {
				for (MdlSection blockDefaults : section.getSubSections("Block")) {
					String blockType = blockDefaults.getParameter(BLOCK_TYPE);
					for (int i = 0; i < blockDefaults.getParameters().size(); i++) {
						String name = blockDefaults.getParameters().getFirst(i);
						if (blockType != null && !BLOCK_TYPE.equals(name)) {
							model.setDefaultParameter(blockType, name, blockDefaults.getParameters().getSecond(i));
						}
					}
				}
			} else if (BLOCK_DEFAULTS.equals(section.getName())) {
				for (int i = 0; i < section.getParameters().size(); i++) {
					model.setDefaultParameter(null, section.getParameters().getFirst(i),
							section.getParameters().getSecond(i));
				}
			} else if (!SYSTEM.equals(section.getName())) {
				readDefaults(section, model);
			}
		}
	}

	/** Adds the blocks and lines of the given system to the given block. */
	private void buildSystem(SimulinkBlock parent, MdlSection system) throws SimulinkModelBuildingException {
		Map<String, SimulinkBlock> blocksBySid = new HashMap<>();
		for (MdlSection blockSection : system.getSubSections("Block")) {
			SimulinkBlock block = createBlock(blockSection);
			if (!parent.addSubBlock(block)) {
				logger.warn("Duplicate block " + block.getName() + " in " + parent.getId() + " of " + originId);
				continue;
			}
			if (block.getParameter("SID") != null) {
				blocksBySid.put(block.getParameter("SID"), block);
			}
			if (("Inport".equals(block.getType()) || "Outport".equals(block.getType()))
					&& block.getParameter("Port") == null) {
				// the default port number of Simulink
				block.setParameter("Port", "1");
			}
			MdlSection subSystem = blockSection.getFirstSubSection(SYSTEM);
			if (subSystem != null) {
				buildSystem(block, subSystem);
			}
		}

		for (MdlSection lineSection : system.getSubSections("Line")) {
			buildLines(parent, lineSection, blocksBySid);
		}
	}

	/** Creates a block from its section, with its parameters and its numbered ports. */
	private static SimulinkBlock createBlock(MdlSection section) {
		String type = section.getParameter(BLOCK_TYPE);
		if (type == null) {
			type = "";
		}
		String name = section.getParameter("Name");
		if (name == null) {
			name = "";
		}

		SimulinkBlock block;
		String stateflowBlockType = section.getParameter("SFBlockType");
		if ("SubSystem".equals(type) && ((stateflowBlockType != null && !"NONE".equals(stateflowBlockType))
				|| "Stateflow".equals(section.getParameter("MaskType")))) {
			block = new StateflowBlock(type, name);
		} else {
			block = new SimulinkBlock(type, name);
		}

		copyParameters(section, block);
		MdlSection instanceData = section.getFirstSubSection("InstanceData");
		if (instanceData != null) {
			copyParameters(instanceData, block);
		}
		createNumberedPorts(block, section.getParameter("Ports"));
		return block;
	}

	/** Copies the parameters of the section to the block. */
	private static void copyParameters(MdlSection section, SimulinkBlock block) {
		for (int i = 0; i < section.getParameters().size(); i++) {
			block.setParameter(section.getParameters().getFirst(i), section.getParameters().getSecond(i));
		}
	}

	/**
	 * Creates the numbered input and output ports given by the "Ports" parameter, whose first two
	 * entries are the numbers of input and output ports, e.g. <code>[2, 1]</code>.
	 */
	private static void createNumberedPorts(SimulinkBlock block, String ports) {
		if (ports == null) {
			return;
		}
		String[] counts = ports.replace("[", "").replace("]", "").split("[,;\\s]+");
		int inPorts = parseCount(counts, 0);
		int outPorts = parseCount(counts, 1);
		for (int i = 1; i <= inPorts; i++) {
			block.getOrCreateInPort(Integer.toString(i));
		}
		for (int i = 1; i <= outPorts; i++) {
			block.getOrCreateOutPort(Integer.toString(i));
		}
	}

	/** Returns the number at the given position, or 0. */
	private static int parseCount(String[] counts, int index) {
		if (index >= counts.length) {
			return 0;
		}
		try {
			return Integer.parseInt(counts[index].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Builds the lines of a line section (one for each destination). */
	private void buildLines(SimulinkBlock container, MdlSection lineSection, Map<String, SimulinkBlock> blocksBySid) {
		SimulinkOutPort srcPort = resolveSrcPort(container, lineSection, blocksBySid);
		List<MdlSection> destinations = new ArrayList<>();
		List<Map<String, String>> destinationParameters = new ArrayList<>();
		collectDestinations(lineSection, new HashMap<>(), destinations, destinationParameters);

		if (destinations.isEmpty()) {
			if (preserveUnconnectedLines && srcPort != null) {
				createLine(srcPort, null, container, collectParameters(lineSection, new HashMap<>()));
			}
			return;
		}

		for (int i = 0; i < destinations.size(); i++) {
			SimulinkInPort dstPort = resolveDstPort(container, destinations.get(i), blocksBySid);
			if ((srcPort == null || dstPort == null) && !preserveUnconnectedLines) {
				continue;
			}
			if (srcPort == null && dstPort == null) {
				continue;
			}
			createLine(srcPort, dstPort, container, destinationParameters.get(i));
		}
	}

	/**
	 * Collects the sections naming a destination (the line itself or its branches, recursively),
	 * with the parameters along the way to them.
	 */
	private static void collectDestinations(MdlSection section, Map<String, String> inheritedParameters,
			List<MdlSection> destinations, List<Map<String, String>> destinationParameters) {
		Map<String, String> parameters = collectParameters(section, inheritedParameters);
		if (section.getParameter("Dst") != null || section.getParameter("DstBlock") != null) {
			destinations.add(section);
			destinationParameters.add(parameters);
		}
		for (MdlSection branch : section.getSubSections(BRANCH)) {
			collectDestinations(branch, parameters, destinations, destinationParameters);
		}
	}

	/** Returns the inherited parameters overridden by those of the section. */
	private static Map<String, String> collectParameters(MdlSection section, Map<String, String> inheritedParameters) {
		Map<String, String> parameters = new HashMap<>(inheritedParameters);
		for (int i = 0; i < section.getParameters().size(); i++) {
			parameters.put(section.getParameters().getFirst(i), section.getParameters().getSecond(i));
		}
		return parameters;
	}

	/** Creates a line with the given parameters. */
	private static void createLine(SimulinkOutPort srcPort, SimulinkInPort dstPort, SimulinkBlock container,
			Map<String, String> parameters) {
		SimulinkLine line = new SimulinkLine(srcPort, dstPort, container);
		parameters.forEach(line::setParameter);
	}

	/** Resolves the source port of a line, or returns <code>null</code>. */
	private SimulinkOutPort resolveSrcPort(SimulinkBlock container, MdlSection lineSection,
			Map<String, SimulinkBlock> blocksBySid) {
		LineEnd end = LineEnd.read(lineSection, "Src", "SrcBlock", "SrcPort");
		SimulinkBlock block = findBlock(container, end, blocksBySid);
		if (block == null) {
			return null;
		}
		return block.getOrCreateOutPort(end.port);
	}

	/** Resolves the destination port of a line or branch section, or returns <code>null</code>. */
	private SimulinkInPort resolveDstPort(SimulinkBlock container, MdlSection section,
			Map<String, SimulinkBlock> blocksBySid) {
		LineEnd end = LineEnd.read(section, "Dst", "DstBlock", "DstPort");
		SimulinkBlock block = findBlock(container, end, blocksBySid);
		if (block == null) {
			return null;
		}
		return block.getOrCreateInPort(end.port);
	}

	/**
	 * Normalizes the port of a line end to the port index of the model: "in:2" and "out:2" give
	 * "2", "lconn:1" gives "LConn1", "rconn:1" gives "RConn1"; other ports (e.g. "trigger",
	 * "enable") stay as they are.
	 */
	private static String normalizePortIndex(String port) {
		int colon = port.indexOf(':');
		if (colon < 0) {
			return port;
		}
		String kind = port.substring(0, colon);
		String number = port.substring(colon + 1);
		switch (kind) {
		case "lconn":
			return "LConn" + number;
		case "rconn":
			return "RConn" + number;
		default:
			return number;
		}
	}

	/** Finds the block of a line end in the container, or returns <code>null</code>. */
	private SimulinkBlock findBlock(SimulinkBlock container, LineEnd end, Map<String, SimulinkBlock> blocksBySid) {
		if (end == null) {
			return null;
		}
		SimulinkBlock block;
		if (end.sid != null) {
			block = blocksBySid.get(end.sid);
		} else {
			block = container.getSubBlock(end.blockName);
		}
		if (block == null) {
			logger.warn("Line refers to unknown block " + (end.sid != null ? "SID " + end.sid : end.blockName) + " in "
					+ container.getId() + " of " + originId);
		}
		return block;
	}

	/** One end of a line: its block (by SID or name) and port index. */
	private static class LineEnd {

		/** The SID of the block (.slx), or <code>null</code>. */
		private final String sid;

		/** The name of the block (.mdl), or <code>null</code>. */
		private final String blockName;

		/** The port index. */
		private final String port;

		/** Constructor. */
		private LineEnd(String sid, String blockName, String port) {
			this.sid = sid;
			this.blockName = blockName;
			this.port = port;
		}

		/**
		 * Reads a line end from the given section, either from the SID parameter (e.g.
		 * <code>12#out:1</code>) or from the block and port parameters. Returns <code>null</code>
		 * if the section names no block.
		 */
		private static LineEnd read(MdlSection section, String sidParameter, String blockParameter,
				String portParameter) {
			String sidAndPort = section.getParameter(sidParameter);
			if (sidAndPort != null) {
				int separator = sidAndPort.indexOf(SID_PORT_SEPARATOR);
				if (separator < 0) {
					return null;
				}
				return new LineEnd(sidAndPort.substring(0, separator).trim(), null,
						normalizePortIndex(sidAndPort.substring(separator + 1).trim()));
			}
			String blockName = section.getParameter(blockParameter);
			if (blockName == null) {
				return null;
			}
			String port = section.getParameter(portParameter);
			return new LineEnd(null, blockName, normalizePortIndex(port == null ? "1" : port.trim()));
		}
	}
}
