package org.solmerio.engine.index.dependencies.simulink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;

/**
 * Static helpers for tracing Simulink signals across SubSystem boundaries, resolving library
 * references and filtering bus signals.
 */
public class SimulinkParsingAndDependencyUtils {

	/**
	 * Converts a uniformPath of a model or library into the corresponding type. An
	 * example for a uniformPath would be:
	 * Project/demo_01_sldd.slx/demo_01_sldd.slx.Library<br>
	 * And the type extracted from this would be: Project/demo_01_sldd.slx/demo_01_sldd.slx
	 */
	static String getSimulinkType(String uniformPath) {
		return StringUtils.removeLastPart(uniformPath, '.');
	}

	/**
	 * Returns the simulink type (uniform path to the analyzed file) of a given
	 * reference path (block path within SourceBlock of a block). The uniform path of
	 * the referenced block (when {@code convertToType = false}) or the type of
	 * the referenced file (when {@code convertToType = true}) is returned by
	 * this function.
	 * 
	 * @param blockId               SourceBlock of a SimulinkBlock.
	 * @param modelInfoIndex        the ModelInfoIndex.
	 * @param convertToType         specifies whether we want to return the type of
	 *                              the referenced file or the uniform path.
	 * 
	 * @return the string of the {@code Type} if {@code convertToType} is set to
	 *         {@code true}, returns the string of the uniform path of the resource
	 *         otherwise. {@code null} if no uniform path is known for the block.
	 * @throws StorageException if index cannot be accessed anymore and it wasn't
	 *                          cancelled intentionally
	 */
	static String getReferencedPath(String blockId, SimulinkModelInfoIndex modelInfoIndex, boolean convertToType)
			throws StorageException {

		List<String> uniformPaths = modelInfoIndex.getUniformPathsForBlockId(blockId);

		// A block id with no known resource yields null, so callers must handle a null path.
		if (uniformPaths.isEmpty()) {
			return null;
		}

		if (convertToType) {
			// Only the first uniform path is used when a block id maps to several resources, so
			// the result depends on the index's ordering.
			return getSimulinkType(uniformPaths.get(0));
		}

		return uniformPaths.get(0);
	}
	
	/**
	 * Returns the possible following {@link SimulinkBlock}s (normally in root model)
	 * starting from an Outport-Block inside a SubSystem.
	 * 
	 * @param outPortInsideSubSystem
	 *            An Outport-{@link SimulinkBlock} located in a SubSystem-Block.
	 * @return a list of {@link SimulinkBlock}s referred by the Outport-Block that
	 *         are outside of their parent {@link SimulinkBlock}
	 */
	static List<SimulinkBlock> getNextBlocksOutsideSubSystem(SimulinkBlock outPortInsideSubSystem) {

		// The Outport block's "Port" parameter is the number of the matching out port on the
		// parent SubSystem.
		String outPortNumber = outPortInsideSubSystem.getParameter("Port");

		SimulinkOutPort correspondingSubSystemOutPort = outPortInsideSubSystem.getParent().getOutPort(outPortNumber);

		// If the parent has no out port with that number, the signal cannot leave the SubSystem.
		if (correspondingSubSystemOutPort == null) {
			return Collections.emptyList();
		}

		Set<SimulinkLine> propagatedSignals = correspondingSubSystemOutPort.getLines();
		if (propagatedSignals.size() == 0) {
			return Collections.emptyList();
		}

		List<SimulinkBlock> dstBlocks = new ArrayList<SimulinkBlock>();
		for (SimulinkLine signal : propagatedSignals) {

			SimulinkInPort dstPort = signal.getDstPort();
			// Unconnected lines have no destination and add nothing.
			if (dstPort == null) {
				continue;
			}

			SimulinkBlock dstBlock = dstPort.getBlock();

			// A SubSystem destination is replaced by its matching Inport block, so the result
			// never contains the SubSystem itself.
			if (dstBlock.getType().equals("SubSystem")) {
				// The subSystem case has to be considered separately: the signal continues at
				// the matching Inport-Block inside the SubSystem
				Optional<SimulinkBlock> nextBlock = getNextBlockInsideSubSystem(signal);
				// Nothing is added when the nested SubSystem has no Inport for that port.
				nextBlock.ifPresent(dstBlocks::add);

			} else {
				// Else we have a block outside of the SubSystem. So we add the dst block to the list.
				dstBlocks.add(dstBlock);
			}
		}
		return dstBlocks;
	}

	/**
	 * @return a {@link SimulinkBlock} that is the src of the Line going into the
	 *         {@code inPortInsideSubSystem}. If there is no {@link SimulinkLine}
	 *         into that {@link SimulinkInPort} {@code null} is returned
	 */
	static SimulinkBlock getPreviousBlockOutsideSubSystem(SimulinkBlock inPortInsideSubSystem) {

		String inPortNumber = inPortInsideSubSystem.getParameter("Port");

		SimulinkInPort correspondingSubSystemInPort = inPortInsideSubSystem.getParent().getInPort(inPortNumber);

		if (correspondingSubSystemInPort == null) {
			return null;
		}

		// Get line that carries variables which are accessed in the subSystemBlock
		SimulinkLine incomingLine = correspondingSubSystemInPort.getLine();
		if (incomingLine == null) {
			return null;
		}

		SimulinkOutPort srcPort = incomingLine.getSrcPort();
		if (srcPort == null) {
			return null;
		}
		SimulinkBlock srcBlock = srcPort.getBlock();

		// A SubSystem source is replaced by its matching Outport block rather than returned
		// directly.
		if (srcBlock.getType().equals("SubSystem")) {
			// The subSystem case has to be considered separately: the signal comes from
			// the matching Outport-Block inside the SubSystem
			Optional<SimulinkBlock> nextBlock = getPreviousBlockInsideSubSystem(incomingLine);
			// Null if the nested SubSystem has no Outport for that port.
			return nextBlock.orElse(null);

		} else {
			// Else we have a block outside of the SubSystem
			return srcBlock;
		}
	}

	/**
	 * Resolves a {@link SimulinkLine} that goes <b>into</b> a SubSystem-Block to
	 * find the corresponding Inport-{@link SimulinkBlock}.
	 * 
	 * @return a {@link SimulinkBlock} that is inside the SubSystem dst block in
	 *         {@code signalWithSubSystemDst} which refers to the same port as the
	 *         {@code signalWithSubSystemDst}
	 */
	static Optional<SimulinkBlock> getNextBlockInsideSubSystem(SimulinkLine signalWithSubSystemDst) {
		SimulinkInPort dstPort = signalWithSubSystemDst.getDstPort();
		if (dstPort == null) {
			return Optional.empty();
		}
		String portIndex = dstPort.getIndex();

		// The port index and the "Port" parameter are compared as strings, so both must use the
		// same text, e.g. "1". Only the first matching Inport is returned.
		return dstPort.getBlock().getSubBlocks().stream()
				.filter(block -> block.getType().equals("Inport") && block.getParameter("Port").equals(portIndex))
				.findFirst();
	}

	/**
	 * Resolves a {@link SimulinkLine} that goes <b>out</b> of a SubSystem-Block to
	 * find the corresponding Outport-{@link SimulinkBlock}.
	 * 
	 * @return a {@link SimulinkBlock} that is inside the SubSystem src block in
	 *         {@code signalWithSubSystemSrc}, which refers to the same port as the
	 *         {@code signalWithSubSystemSrc}
	 */
	private static Optional<SimulinkBlock> getPreviousBlockInsideSubSystem(SimulinkLine signalWithSubSystemSrc) {
		SimulinkOutPort srcPort = signalWithSubSystemSrc.getSrcPort();
		if (srcPort == null) {
			return Optional.empty();
		}
		String portIndex = srcPort.getIndex();

		// Same string comparison as for Inports; only the first matching Outport is returned.
		return srcPort.getBlock().getSubBlocks().stream()
				.filter(block -> block.getType().equals("Outport") && block.getParameter("Port").equals(portIndex))
				.findFirst();
	}

	/**
	 * Returns true if block is a SubSystem and has a parameter {@code AncestorBlock}
	 * set, i.e. it is the top {@link SimulinkBlock} of a disabled library.
	 */
	static boolean isDisabledLibrary(SimulinkBlock block) {
		// A SubSystem with "AncestorBlock" set is the top of a disabled library, whatever its
		// SourceBlock says.
		return "SubSystem".equals(block.getType()) && (block.getParameter("AncestorBlock") != null);
	}

	/**
	 * Parses a simulink data dictionary from byte array for the resource with given
	 * uniform path.
	 */
	public static PairList<String, List<SimulinkBusElement>> parseDataDictionaryFromData
			(String uniformPath, byte[] bytes) throws IOException, SimulinkModelBuildingException {
		// Try-with-resources closes the parser and the stream even when parsing throws.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
				SimulinkDataDictionaryParser dictionaryParser = new SimulinkDataDictionaryParser(inputStream,
						uniformPath)) {
			return dictionaryParser.parse();
		}
	}

	/**
	 * Resolves the {@link SimulinkBlock} which is referenced by the given
	 * {@link SimulinkBlock}.
	 */
	static SimulinkBlock getBlockReferencedBy(SimulinkBlock referenceBlock,
			SimulinkModelInfoIndex simulinkModelInfoIndex,
			LazyModelLoader modelLoader) throws StorageException {

		String sourceBlockId = referenceBlock.getSourceBlock();

		// For a disabled library the ancestor block replaces the SourceBlock as the reference
		// target.
		if (isDisabledLibrary(referenceBlock)) {
			// refer to the ancestor block of the disabled library
			sourceBlockId = referenceBlock.getParameter("AncestorBlock");
		}

		if (sourceBlockId == null) {
			return null;
		}
		// Passing false yields the uniform path of the resource, which is what the model loader
		// expects.
		String referencedModelPath = getReferencedPath(
				sourceBlockId, simulinkModelInfoIndex,
				false);

		// load the model that contains the referenced block
		Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(referencedModelPath);
		if (!model.isPresent()) {
			return null;
		}

		SimulinkBlock sourceBlock = model.get();
		// Example: "paper_demo/The_Power_of_Mode" splits into two parts; part 0 names the model
		// itself and part 1 is looked up as a sub block of it.
		String[] sourceBlockPath = sourceBlockId.split("/"); // NOSONAR: path separator
		// Path is in the format
		// "paper_demo/The_Power_of_Mode"
		// Which means paper_demo contains a subsystem
		// "The_Power_of_Mode"
		// Walk down the path to the referenced block
		for (int i = 1 /* We skip the model name */; i < sourceBlockPath.length && sourceBlock != null; i++) {
			// A missing segment yields null, and the loop then stops, so the method returns null.
			sourceBlock = sourceBlock.getSubBlock(sourceBlockPath[i]);
		}
		return sourceBlock;
	}

	/**
	 * Updates signals to be propagated after BusCreator-Block, taking current Bus
	 * definition into consideration.
	 * 
	 * @param busCreatorBlock current BusCreator Block
	 * @param signalsFromLibrary Initial signals
	 * @param simulinkDataDictionaryIndex Index of {@link SimulinkBusElement}s
	 * @return updated signals
	 * @throws StorageException if storage fails.
	 */
	static Set<SimulinkBusElement> updatePropagatedSignals(SimulinkBlock busCreatorBlock,
			Set<SimulinkBusElement> signalsFromLibrary, SimulinkDataDictionaryIndex simulinkDataDictionaryIndex)
			throws StorageException {
		// Example: "Bus: MyBus" becomes "MyBus"; a value without the prefix is only trimmed.
		String busName = StringUtils.stripPrefix(busCreatorBlock.getParameter("OutDataTypeStr"), "Bus: ").trim();
		List<SimulinkBusElement> allowedToPass = null;
		// With "Inherit: auto" the filter list equals the input, so every input signal passes.
		if ("Inherit: auto".equals(busName)) {
			// take the input signals, as they decide what is actually written
			allowedToPass = new ArrayList<SimulinkBusElement>(signalsFromLibrary);
		} else {
			allowedToPass = simulinkDataDictionaryIndex.getSignalsOnBus(busName);
		}

		if (allowedToPass == null || allowedToPass.isEmpty()) {
			// Here the caller's set is cleared in place and returned.
			signalsFromLibrary.clear();
		} else {
			List<SimulinkBusElement> signalsCopy = new ArrayList<>(signalsFromLibrary);
			// Here a new set is built and the caller's set stays unchanged, so callers must use
			// the return value. Only signals that are both on the bus and in the input remain.
			signalsFromLibrary = allowedToPass.stream().filter(signalsCopy::contains).collect(Collectors.toSet());
		}

		return signalsFromLibrary;
	}
	
	
	/**
	 * Returns the type of the signal defined by an outport {@link SimulinkBlock} or
	 * a {@link SimulinkBlock} representing a SubSystem referring to a disabled
	 * library.
	 */
	static String getSignalOutDataTypeForBlock(SimulinkBlock block, String lineSrcPortIndex) {
		String dataType = block.getParameter("OutDataTypeStr");
		if ("BusSelector".equals(block.getType())) {
			String signals = block.getParameter("OutputSignals");
			if (signals != null) {
				// "OutputSignals" is comma-separated and port indexes start at 1. Example: "a,b,c"
				// with port "2" gives "b". The index must lie between 1 and the number of entries.
				return signals.split(",")[Integer.parseInt(lineSrcPortIndex) - 1];
			}
		} else if (dataType != null) {
			// For Reference blocks the type is returned even when it is "Inherit: auto".
			if (!dataType.equals("Inherit: auto") || "Reference".equals(block.getType())) {
				// Bus detected
				return StringUtils.stripPrefix(dataType, "Bus: ").trim();
			}
		}
		// Null means no bus type could be determined for the block.
		return null;
	}

}
