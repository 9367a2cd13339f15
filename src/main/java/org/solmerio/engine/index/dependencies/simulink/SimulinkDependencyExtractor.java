package org.solmerio.engine.index.dependencies.simulink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.ReferencedBlockInfo;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.datahandler.GotoFromResolver;

/**
 * This processor analyzes Simulink models for dependencies:
 * <ul>
 * <li>First, it heuristically identifies the models that are referenced by the
 * currently analyzed model through block traversal (currently, only models
 * contained within reference blocks are considered). If a referenced model
 * cannot be resolved, no dependency is generated.</li>
 * <li>Second, for each reference block, the signal types on the outgoing signals
 * are then obtained from the contained reference block model.</li>
 * <li>After obtaining all signal types used via a reference block, these
 * signals are then used to construct the signal flow from the reference block
 * along all explicitly connected blocks in the containing model. Signals typed
 * via references made in the parent model block are used as a pruning
 * heuristic, i.e., if the signal matches between a block and one of the parent
 * signals (note that multiple parent signals can exist due to signal
 * splitting), the signal propagation will traverse the respective line.
 * Afterwards, these signals are updated for example with bus selector
 * blocks. The blocks are then further traversed selectively based on these
 * signals.</li>
 * </ul>
 * Note that with this approach not all cases can be adequately handled
 * currently, e.g., overly generic models that modify signals too widely.
 */
public class SimulinkDependencyExtractor extends DependencyExtractorBase {

	/**
	 * Since every subsystem can contain lines that belong to other subsystems
	 * for dependency extraction disconnected blocks are recognized as if they
	 * would be only contained by this map. It holds the id of every block and
	 * the incoming lines of it.
	 * <p>
	 * Map<BlockId, List<SimulinkLine>>
	 */
	private Map<String, List<SimulinkLine>> modelsBlockToIncomingLinesMap;

	/**
	 * Model loader used by this component to load and parse Simulink models on
	 * demand when traversing their reference blocks.
	 */
	private LazyModelLoader modelLoader;

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger)
			throws StorageException {
		List<TypeDependencies> result = new ArrayList<>();
		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();

		String modelUniformPath = tokenElementInfo.getUniformPath();
		try {

			// The loader is created once and reused across calls, so models loaded for one element
			// are not parsed again for the next.
			if (modelLoader == null) {
				modelLoader = new LazyModelLoader(binaryContentIndex, logger);
			}

			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(modelUniformPath);

			if (!model.isPresent()) {
				return result;
			}

			Collection<SimulinkLine> allContainedLines = model.get().getContainedLinesRecursively();
			// Lines without a destination port cannot be attributed to a block and are dropped.
			// Keys are full block ids, and the map is rebuilt for every analyzed model, so it only
			// describes the current model.
			modelsBlockToIncomingLinesMap = allContainedLines.stream().filter(line -> line.getDstPort() != null)
					.collect(Collectors.groupingBy(line -> line.getDstPort().getBlock().getId()));

			extractDependenciesFromModel(model.get(), dependencyLocations, modelUniformPath, result,
					new GotoFromResolver(model.get(), logger), logger);

		} catch (SimulinkModelBuildingException | IOException e) {
			// Unparsable models are only logged, and the empty or partial result gathered so far
			// is returned, so one broken model does not stop indexing. StorageException still
			// propagates.
			logger.warn("Encountered unparsable Simulink model: " + modelUniformPath + ": " + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Search through the model for referenced models. Create a TypeDependency
	 * for each of these referenced models. The subModels of this model will be
	 * searched too.
	 * 
	 * @param model
	 *            the model that is searched through. In the first step this is
	 *            the parsed model and in the later steps this can be one of the
	 *            submodels.
	 * @param dependencyLocations
	 *            the ListMap<String, ElementLocation> that should be filled
	 *            while searching through this model. This will hold the
	 *            TypeDependency of each model.
	 * 
	 * @param modelUniformPath
	 *            path to a model, that will be analyzed
	 * 
	 * @param result
	 *            the deduced dependencies
	 * 
	 * @param gotoFromResolver
	 *            an instance of the GotoFromResolver for the given model
	 * 
	 * @param logger
	 *            the logger to use for logging
	 * 
	 * @throws IOException
	 * @throws SimulinkModelBuildingException
	 */
	private void extractDependenciesFromModel(SimulinkBlock model,
			ListMap<String, ElementLocation> dependencyLocations, String modelUniformPath,
			List<TypeDependencies> result, GotoFromResolver gotoFromResolver, ILogger logger)
			throws StorageException, IOException, SimulinkModelBuildingException {

		// First pass: traverse blocks from reference blocks for dependency
		// resolution
		for (SimulinkBlock block : model.getSubBlocks()) {
			// process reference and disabled library blocks the same way
			if (!"Reference".equals(block.getType()) && !SimulinkParsingAndDependencyUtils.isDisabledLibrary(block)) {
				continue;
			}

			ReferencedBlockInfo referenceInfo = block.getReferencedBlockInfo();
			if (referenceInfo == null) {
				continue;
			}

			String modelName = SimulinkParsingAndDependencyUtils.getReferencedPath(referenceInfo.getBlockName(),
					simulinkModelInfoIndex, true);

			// write call without qualified path
			// IMPROVE What about libraries?
			if (modelName == null) {
				continue;
			}

			dependencyLocations.add(modelName,
					new QualifiedNameLocation(block.getId(), modelUniformPath, modelUniformPath));

			// get signals from current model to the subsystem
			Map<String, Set<SimulinkBusElement>> portToSignals = getSignalsExitingReferenceBlock(block);

			// search for dependencies
			searchForSignalDependencies(block, modelUniformPath, dependencyLocations, gotoFromResolver,
					new IdentityHashSet<>(), CollectionUtils.getAny(portToSignals.values()), portToSignals);

			// write dependency that was used in subsystems
			result.add(new TypeDependencies(modelName, dependencyLocations));
			// A fresh map is needed per reference block because the previous one is now owned by
			// the TypeDependencies just added. Reusing it would mix the locations of different
			// referenced models.
			dependencyLocations = new ListMap<>();
		}

		// Second pass: search for dependencies in local subsystems
		List<SimulinkBlock> availableSubSystems = model.getSubBlocks().stream().filter(
				subBlock -> subBlock.hasSubBlocks() && !SimulinkParsingAndDependencyUtils.isDisabledLibrary(subBlock))
				.collect(Collectors.toList());
		for (SimulinkBlock block : availableSubSystems) {
			// Each subsystem gets its own empty location map. Dependencies found there are
			// appended to the shared result list as separate TypeDependencies.
			extractDependenciesFromModel(block, new ListMap<>(), modelUniformPath, result, gotoFromResolver, logger);
		}
	}

	/**
	 * The function gets the signals (in form of {@link SimulinkBusElement}s)
	 * for every outgoing port of the selected reference block.
	 * 
	 * @param referenceBlock
	 *            the reference block for which the signals will be searched
	 * 
	 * @return map of all signals on the given reference block
	 */
	private Map<String, Set<SimulinkBusElement>> getSignalsExitingReferenceBlock(SimulinkBlock referenceBlock)
			throws StorageException {
		Map<String, Set<SimulinkBusElement>> portToSignals = new HashMap<>();

		if (referenceBlock.getOutLines().isEmpty()) {
			return portToSignals;
		}

		SimulinkBlock srcBlock = SimulinkParsingAndDependencyUtils.getBlockReferencedBy(referenceBlock,
				simulinkModelInfoIndex, modelLoader);
		if (srcBlock == null) {
			return portToSignals;
		}
		// determine all signals for each outgoing port
		List<SimulinkBlock> outPorts = srcBlock.getSubBlocks().stream()
				.filter(b -> b.getType().equals("Outport")).collect(Collectors.toList());

		for (SimulinkBlock port : outPorts) {
			String outDataType = port.getParameter("OutDataTypeStr");
			if (outDataType == null) {
				continue;
			}
			Set<String> busNames = new HashSet<>();
			if ("Inherit: auto".equals(outDataType)) {
				// traverse the diagram in reverse order and deduce the
				// correct datatype
				List<SimulinkLine> incomingLines = port.getInLines();

				deduceInheritedSignalsOutDataTypes(incomingLines, busNames, new HashSet<>());
			} else {
				// An explicit type such as "Bus: MyBus" is reduced to the bus name "MyBus". A name
				// without the prefix is used as is.
				busNames.add(StringUtils.stripPrefix(outDataType, "Bus: ").trim());
			}

			// signals on the current port
			Set<SimulinkBusElement> signalsOnBus = new HashSet<>();
			for (String busName : busNames) {
				List<SimulinkBusElement> elements = simulinkDataDictionaryIndex.getSignalsOnBus(busName);
				if (elements != null) {
					signalsOnBus.addAll(elements);
				}
			}

			// The key is the Outport's "Port" parameter, which is matched against source port
			// indices in determineSignalsOnLine. Buses not found in the dictionary add no signals,
			// which can leave an empty set.
			portToSignals.put(port.getParameter("Port"), signalsOnBus);

		}

		return portToSignals;
	}

	/**
	 * In Simulink, when an Outport block is configured as type "Inherit: Auto",
	 * the data type of the signal is determined by its connected input. The
	 * function recursively traverses the block hierarchy backwards and modifies
	 * the given set so that the full recursion leads to a set containing all
	 * outDataTypes of the blocks.
	 * <p>
	 * The outDataTypes in the given set are based on the heuristic computed in
	 * {@link SimulinkParsingAndDependencyUtils#getSignalOutDataTypeForBlock(SimulinkBlock, String)}.
	 * 
	 * @param incomingLines
	 *            the lines that connect to the inports of the current
	 *            block.
	 * @param deducedSignalDataTypes
	 *            {@link Set} of the so far deduced signal output data types for
	 *            the initial block
	 * @param visitedBlocks
	 *            the blocks already visited during the backward traversal
	 */
	private void deduceInheritedSignalsOutDataTypes(List<SimulinkLine> incomingLines, Set<String> deducedSignalDataTypes,
			HashSet<SimulinkBlock> visitedBlocks) {

		if (incomingLines == null) {
			return;
		}

		for (SimulinkLine line : incomingLines) {
			SimulinkOutPort srcPort = line.getSrcPort();
			if (srcPort == null) {
				continue;
			}

			SimulinkBlock srcBlock = srcPort.getBlock();

			// the visited blocks of the ancestor calls are forwarded as a copy
			// to the next call, so that blocks reached multiple times (e.g.
			// through a Demux structure) are not traversed repeatedly.
			if (visitedBlocks.contains(srcBlock)) {
				continue;
			}

			// Adding the block before recursing stops backward cycles such as feedback loops from
			// recursing forever.
			visitedBlocks.add(srcBlock);

			// First case: the heuristic from getSignalOutDataTypeForBlock()
			// determines the datatype of the output. If the heuristic can't
			// compute a value, the traversal advances backwards.
			String retrievedOutDataType = SimulinkParsingAndDependencyUtils
					.getSignalOutDataTypeForBlock(srcBlock, srcPort.getIndex());
			if (retrievedOutDataType != null) {
				deducedSignalDataTypes.add(retrievedOutDataType);
				continue;
			}

			// Second case: The preceding block has incoming lines. The block
			// is handled by recursively calling
			// deduceInheritedSignalsOutDataTypes() on these lines.
			List<SimulinkLine> inLines = srcBlock.getInLines();
			if (!inLines.isEmpty()) {
				// This returns after the first source block whose inputs are followed, so the
				// remaining incoming lines of this call are skipped. The copied visited set keeps
				// sibling branches from being blocked by this branch's blocks.
				deduceInheritedSignalsOutDataTypes(inLines, deducedSignalDataTypes, new HashSet<>(visitedBlocks));
				return;
			}

			// Third case: the block is visually disconnected, so its incoming
			// lines are looked up elsewhere in the model.
			inLines = getIncomingLinesForDisconnectedBlock(srcBlock);
			// A disconnected block whose lines cannot be found gets an empty list, so the
			// recursion ends here without adding any type.
			deduceInheritedSignalsOutDataTypes(inLines, deducedSignalDataTypes, new HashSet<>(visitedBlocks));

		}
	}

	/**
	 * In Simulink it is possible that the data flow visually stops at some
	 * point in the model. There are a few blocks for which this is likely the
	 * case. Important are Inport blocks and blocks located at the border of a
	 * subSystem. But also Goto blocks belong to this category. Since these
	 * visually dead ends can occur in every subSystem the local References
	 * can't contain them. Therefore the information which block belongs to
	 * which incoming line must be stored in the already calculated
	 * modelsBlockToIncomingLinesMap. If the Block is of the mentioned Inport
	 * type the function ensures that the search in the map isn't unnecessary
	 * done.
	 * 
	 * @param blockWithoutIncomingLines
	 *            the visually disconnected block without incoming lines
	 * @return returns a List<SimulinkLine> if it is able to find the given id
	 *         in the Map or it just returns an empty List.
	 */
	private List<SimulinkLine> getIncomingLinesForDisconnectedBlock(SimulinkBlock blockWithoutIncomingLines) {

		// logic for Inport blocks of a subSystem
		if (blockWithoutIncomingLines.getType().equals("Inport") && blockWithoutIncomingLines
				.getParent().getType().equals("SubSystem")) {
			// For a subsystem Inport, the inputs are taken from the connected block outside the
			// subsystem. This avoids the suffix search below.
			SimulinkBlock prevBlock = SimulinkParsingAndDependencyUtils
					.getPreviousBlockOutsideSubSystem(blockWithoutIncomingLines);
			if (prevBlock != null) {
				return prevBlock.getInLines();
			}
		}

		// The match below is by suffix of the last id segment, so several keys may qualify. The
		// first one in map iteration order is used, which is not deterministic. Example: for block
		// id "top/sub/In1", any key ending in "In1" matches.
		String blockName = StringUtils.getLastPart(blockWithoutIncomingLines.getId(), "/");

		Optional<String> newKey = modelsBlockToIncomingLinesMap.keySet().stream().filter(key -> key.endsWith(blockName))
				.findFirst();

		if (newKey.isPresent()) {
			return modelsBlockToIncomingLinesMap.get(newKey.get());
		}

		return Collections.emptyList();
	}

	/**
	 * Function searches recursively for dependencies by traversing the
	 * Simulink-lines forwards.
	 * 
	 * @param block
	 *            a Simulink block from which forwards is searched for
	 *            dependencies
	 * @param modelUniformPath
	 *            file path to the current Simulink model
	 * @param dependencyLocations
	 *            a Map<String, ElementLocation> for the setup of the
	 *            TypeDependencies for the found dependencies
	 * @param gotoFromResolver
	 *            an instance of the GotoFromResolver for the given model
	 * @param visitedBlocks
	 *            the blocks already visited on the current traversal path
	 * @param propagatedSignals
	 *            a collection of the signals of the current block
	 * @param portIndexToSignalsMap
	 *            a map of signals associated with each port; only set when the
	 *            traversal starts at a "Reference" block or a disabled library.
	 */
	private void searchForSignalDependencies(SimulinkBlock block, String modelUniformPath,
			ListMap<String, ElementLocation> dependencyLocations, GotoFromResolver gotoFromResolver,
			IdentityHashSet<SimulinkBlock> visitedBlocks, Set<SimulinkBusElement> propagatedSignals,
			Map<String, Set<SimulinkBusElement>> portIndexToSignalsMap)
			throws StorageException, IOException, SimulinkModelBuildingException {
		// do not consider similarly visited blocks to remove overly long lists
		// of dependencies. Single blocks could be considered to grasp one level
		// of dependency, but the transitive relation might then be lost in case
		// the model was not parsable completely right
		// do not consider blocks with emptied signals to only consider relevant
		// connections
		if (block == null //
				|| visitedBlocks.contains(block) //
				|| propagatedSignals == null || propagatedSignals.isEmpty()) {
			return;
		}

		// disabled libraries are treated the same way as reference blocks.
		// A reference block reached during traversal (portIndexToSignalsMap is
		// null) is a dependency; the starting reference block (with its map of
		// signals per port) is traversed further.
		if ((block.getType().equals("Reference") || SimulinkParsingAndDependencyUtils.isDisabledLibrary(block))
				&& portIndexToSignalsMap == null) {
			createDependency(block, dependencyLocations, modelUniformPath, propagatedSignals);
		} else {
			// The block is marked visited before its outgoing lines are followed. Without this, a
			// line looping back to this block would recurse without end.
			visitedBlocks.add(block);

			// signal propagation stops if a block does not contain outgoing
			// signals.
			// For Goto blocks this might still be true, but we determine the
			// implicit signal flow based on a GotoFrom block anyway
			Collection<SimulinkLine> allOutSignals = block.getOutLines();

			if (allOutSignals.isEmpty()) {
				// retrieve possible ends of signal traversal based on block
				List<SimulinkBlock> nextBlocks = getNextBlocksAfterDisconnectedBlock(block, gotoFromResolver);
				// iterate signal flow
				for (SimulinkBlock nextBlock : nextBlocks) {
					searchForSignalDependencies(nextBlock, modelUniformPath, dependencyLocations, gotoFromResolver,
							new IdentityHashSet<>(visitedBlocks), new HashSet<>(propagatedSignals),
							portIndexToSignalsMap);
				}
			} else {

				// splitting a signal means multiple lines, which have to be
				// traversed separately
				// only traverse the current signal if it exists after traversal
				// (inclusion corresponds to naming, e.g., <input1; input2>)
				for (SimulinkLine outSignal : allOutSignals) {
					Set<SimulinkBusElement> signalsOnLine = determineSignalsOnLine(block, portIndexToSignalsMap,
							outSignal, new HashSet<>(propagatedSignals));

					// retrieve all occurrences of signal as-is on the line
					traverseOutgoingSignal(outSignal, dependencyLocations, gotoFromResolver, modelUniformPath,
							new IdentityHashSet<>(visitedBlocks), signalsOnLine);
				}
			}
		}
	}

	/**
	 * Creates a dependency between a reference block and the propagated signals
	 * 
	 * @param block
	 *            a reference block with execution dependencies.
	 * @param dependencyLocations
	 *            A {@link ListMap} of dependencies associated with each model
	 *            block.
	 * @param modelUniformPath
	 *            Path to the model under analysis
	 * @param propagatedSignals
	 *            Signals currently under analysis
	 * @throws StorageException
	 *             If a {@link StorageException} is thrown while accessing the
	 *             index
	 */
	private void createDependency(SimulinkBlock block, ListMap<String, ElementLocation> dependencyLocations,
			String modelUniformPath, Set<SimulinkBusElement> propagatedSignals) throws StorageException {
		String dependency = SimulinkParsingAndDependencyUtils.getReferencedPath(
				block.getReferencedBlockInfo().getBlockName(), simulinkModelInfoIndex, true);

		// References that cannot be resolved against the model index produce no dependency.
		if (dependency == null) {
			return;
		}

		// The signal names are attached to the location, so each use of a referenced model records
		// which signals reach it.
		dependencyLocations.add(dependency, new QualifiedNameLocation(block.getId(), modelUniformPath, modelUniformPath,
				CollectionUtils.map(propagatedSignals, SimulinkBusElement::getName)));
	}

	/**
	 * Determines the signals being transported on an out-going line from a
	 * given block based on the set of all signals the block processes
	 * (propagatedSignals).
	 * 
	 * @param block
	 *            Current model block.
	 * @param portIndexToSignalsMap
	 *            Map of the signals associated with certain ports. This
	 *            parameter is only set for Reference blocks.
	 * @param outSignal
	 *            The currently processed out-signal
	 * @param propagatedSignals
	 *            Signals currently under analysis
	 * @return The set of all signals transported on outSignal
	 * @throws StorageException
	 *             If a {@link StorageException} is thrown while accessing the
	 *             index
	 */
	private Set<SimulinkBusElement> determineSignalsOnLine(SimulinkBlock block,
			Map<String, Set<SimulinkBusElement>> portIndexToSignalsMap, SimulinkLine outSignal,
			Set<SimulinkBusElement> propagatedSignals) throws StorageException {
		SimulinkOutPort srcPort = outSignal.getSrcPort();
		if (srcPort == null) {
			return Collections.emptySet();
		}

		// locally resolve model signals by port index instead of
		// propagating globally.

		Set<SimulinkBusElement> signalsOnLine;
		if (block.getType().equals("Reference")) {
			// For a Reference block, the signals come from the port map by out-port index. A port
			// with no entry yields null, which ends that branch.
			signalsOnLine = portIndexToSignalsMap.get(srcPort.getIndex());
		} else if (block.getType().equals("BusSelector")) {
			String outputSignals = block.getParameter("OutputSignals");
			if (outputSignals == null) {
				return propagatedSignals;
			}

			String[] selectedSignals = outputSignals.split(",");
			// Port indices are 1-based strings, so "2" selects the second comma-separated entry. A
			// non-numeric index would throw NumberFormatException.
			int portIndex = Integer.parseInt(srcPort.getIndex());

			// If the port number exceeds the listed output signals, the incoming signals pass
			// through unchanged and nothing is filtered.
			if (selectedSignals.length < portIndex) {
				return propagatedSignals;
			}

			String signal = selectedSignals[portIndex - 1];
			// Only the last dotted segment is used as the bus or signal name. Example:
			// "bus1.speed" becomes "speed".
			signal = StringUtils.getLastPart(signal, ".");

			List<SimulinkBusElement> busSignals = simulinkDataDictionaryIndex.getSignalsOnBus(signal);

			if (busSignals == null) {
				// A name without a bus definition is treated as a single plain signal with a null
				// second argument, so it still matches a propagated element of the same name.
				busSignals = Collections.singletonList(new SimulinkBusElement(signal, null));
			}

			// we only propagate signals that are already propagated
			signalsOnLine = busSignals.stream().filter(propagatedSignals::contains).collect(Collectors.toSet());
		} else {
			signalsOnLine = propagatedSignals;
		}

		return signalsOnLine;
	}

	/**
	 * Determines the subsequent blocks a signal flow travels once it hits a
	 * block which has no out-going lines
	 * 
	 * @param blockWithoutOutgoingSignals
	 *            a container block with no out-going signals from which the
	 *            signal flow continues in an incomplete model
	 * @param gotoFromResolver
	 *            an instance of the GotoFromResolver for the given model
	 * @return all blocks to which the signal flow continues
	 */
	private static List<SimulinkBlock> getNextBlocksAfterDisconnectedBlock(
			SimulinkBlock blockWithoutOutgoingSignals, GotoFromResolver gotoFromResolver) {

		if (blockWithoutOutgoingSignals.getType().equals("Goto")) {
			// further process all blocks connected to corresponding GoTo block
			// can be multiple From blocks per GoTo block
			return gotoFromResolver.getConnectedFromBlocks(blockWithoutOutgoingSignals);
		} else if (blockWithoutOutgoingSignals.getType().equals("Outport")
				&& blockWithoutOutgoingSignals.getParent().getType().equals("SubSystem")
				&& !SimulinkParsingAndDependencyUtils.isDisabledLibrary(blockWithoutOutgoingSignals.getParent())) {
			// further process all blocks outside of the current subSystem that
			// are connected to the subSystem via an Outport block
			return SimulinkParsingAndDependencyUtils.getNextBlocksOutsideSubSystem(blockWithoutOutgoingSignals);
		}

		return Collections.emptyList();
	}

	/**
	 * Traverses the given propagated signal along the out-going line
	 * 
	 * @param outSignal
	 *            an out-going line from which the traversal continues
	 * @param dependencyLocations
	 *            the locations of all dependency blocks
	 * @param gotoFromResolver
	 *            an instance of the GotoFromResolver for the given model
	 * @param modelUniformPath
	 *            the path of the model to use as base for resolving the
	 *            reference path
	 * @param visitedBlocks
	 *            new Blocks appended to a list of visited Blocks
	 * @param propagatedSignals
	 *            all signals that traverse the outSignal at the same time
	 */
	private void traverseOutgoingSignal(SimulinkLine outSignal, ListMap<String, ElementLocation> dependencyLocations,
			GotoFromResolver gotoFromResolver, String modelUniformPath, IdentityHashSet<SimulinkBlock> visitedBlocks,
			Set<SimulinkBusElement> propagatedSignals) throws StorageException, IOException, SimulinkModelBuildingException {

		// do not consider empty sets of signals
		// do no visit broken lines
		if (propagatedSignals == null //
				|| propagatedSignals.isEmpty() //
				|| outSignal.getDstPort() == null) {
			return;
		}

		// retrieve block for further traversal
		SimulinkBlock dstBlock = outSignal.getDstPort().getBlock();

		// connected reference blocks and disabled library blocks are
		// dependencies
		if (dstBlock.getType().equals("Reference") || SimulinkParsingAndDependencyUtils.isDisabledLibrary(dstBlock)) {
			createDependency(dstBlock, dependencyLocations, modelUniformPath, propagatedSignals);
			return;
		}

		// A subsystem is not a target itself. Traversal jumps to the block inside that is
		// connected to the matching Inport, and the signals are kept.
		if (dstBlock.getType().equals("SubSystem")) {
			// take the corresponding signal for the incoming one from the next
			// block inside the subSystem.
			// Inport blocks in subSystems do not alter signals, but only
			// inherit them from the parent model.
			Optional<SimulinkBlock> nextBlock = SimulinkParsingAndDependencyUtils.getNextBlockInsideSubSystem(outSignal);
			if (!nextBlock.isPresent()) {
				return;
			}

			dstBlock = nextBlock.get();
		}
		// check if the dstBlock alters the current signals in the BusCreator
		else if ("BusCreator".equals(dstBlock.getType())) {
			// This mutates propagatedSignals in place. The set is a per-line copy made by the
			// caller, so sibling lines are not affected.
			SimulinkParsingAndDependencyUtils.updatePropagatedSignals(dstBlock, propagatedSignals,
					simulinkDataDictionaryIndex);
		}

		// Passing null for the port map marks this as a traversal step and not the starting block.
		// Reference and disabled library blocks reached later are then recorded as dependencies.
		searchForSignalDependencies(dstBlock, modelUniformPath, dependencyLocations, gotoFromResolver, visitedBlocks,
				new HashSet<>(propagatedSignals), null);
	}
}
