/*
 * Infers the signal dimensions of a Simulink model's block ports by running repeated passes until
 * a pass changes nothing. Each pass first resolves blocks forward, taking dimensions from inputs
 * and resolving predecessors on demand. It then pushes single known dimensions back to
 * predecessors and fills type-linked Inports from their successors. Library and subsystem
 * reference blocks are expanded into child resolvers: these receive the reference block's input
 * dimensions, and their output dimensions are copied back. The children share the embedded-model
 * map and the visited library set with this resolver. Public callers use resolveDimensions(model),
 * which runs passes, assigns defaults to unresolved type-link blocks, then runs passes again.
 */
package com.melnevo.index.simulink.signal_type.dimensions;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.LibraryBlockIdentifier;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkNavigationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Determines the dimensionality of {@link SimulinkInPort}s and {@link SimulinkOutPort}s of {@link SimulinkBlock}s.
 */
public class SimulinkDimensionalityResolverFromInput {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Port dimension store that all inference reads from; mux, demux and empty reference paths
	 * write it directly, the rest through the updater.
	 */
	private final SimulinkResolvedDimensions resolvedDimensions;
	private final SimulinkLibraryLoader libraryLoader;
	/**
	 * Its updated flag, reset at the start of each pass, decides whether another pass runs.
	 */
	private final SimulinkDimensionUpdater updater;
	/**
	 * Only the keys are used here; they choose the blocks for updateTypeLinks and
	 * setDefaultDimensionsForTypeLinks.
	 */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;
	private static final String DEFAULT_DIMENSION = "";

	/**
	 * Keyed by a model's uniform path, passed into every child resolver and returned to the
	 * caller, so it gathers the resolvers of nested references too.
	 */
	private final Map<String, SimulinkDimensionalityResolver> resolvedDimensionsForEmbeddedModels;
	/**
	 * Blocks already handled in the current pass; it stops checkPrecondition recursion from
	 * reprocessing a block and is cleared after every pass.
	 */
	private final Set<SimulinkBlock> visitedBlocks = new HashSet<>();
	/**
	 * Shared with child resolvers, so a given pairing of library model and reference block is
	 * expanded only once across the whole nesting, which also ends recursive library references.
	 */
	private final Set<LibraryBlockIdentifier> visitedLibraryBlocks;

	public SimulinkDimensionalityResolverFromInput(SimulinkLibraryLoader libraryLoader,
												   SimulinkResolvedDimensions resolvedDimensions,
												   SimulinkDimensionUpdater updater,
												   Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
												   Map<String, SimulinkDimensionalityResolver> resolvedDimensionsForEmbeddedModels,
												   Set<LibraryBlockIdentifier> visitedLibraryBlocks) {
		this.libraryLoader = libraryLoader;
		this.resolvedDimensions = resolvedDimensions;
		this.updater = updater;
		this.typeLinks = typeLinks;
		this.resolvedDimensionsForEmbeddedModels = resolvedDimensionsForEmbeddedModels;
		this.visitedLibraryBlocks = visitedLibraryBlocks;
	}

	/**
	 * @return a map containing the {@link SimulinkDimensionalityResolver} for each embedded library model.
	 */
	public Map<String, SimulinkDimensionalityResolver> resolveDimensions(SimulinkModel model)
			throws StorageException {
		// This marks the model root as visited only during the first pass, since each pass clears
		// visitedBlocks.
		visitedBlocks.add(model);
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, true, true);
		resolveDimensions(blocks);
		// Defaults are set between the two rounds so that still-unknown type-link blocks give the
		// second round values to propagate from.
		setDefaultDimensionsForTypeLinks();
		resolveDimensions(blocks);
		return resolvedDimensionsForEmbeddedModels;
	}

	private void resolveDimensions(List<SimulinkBlock> blocks) throws StorageException {
		// Repeats until a whole pass makes no update, so results can spread across any number of
		// hops.
		do {
			updater.setBlocksUpdated(false);
			for (SimulinkBlock block : blocks) {
				resolveDimensions(block);
			}
			for (SimulinkBlock block : blocks) {
				backpropagateDimensionality(block);
			}
			updateTypeLinks();
			// Without this clear, later passes would skip every block visited earlier.
			visitedBlocks.clear();
		} while (updater.hasBeenUpdated());
	}

	/**
	 * The branch order matters: reference blocks are expanded before the in-port check, so a
	 * reference with no inputs still gets expanded. SubSystem blocks match no branch; their inner
	 * blocks appear in the block list themselves.
	 */
	private void resolveDimensions(SimulinkBlock block) throws StorageException {
		if (!needsUpdate(block)) {
			return;
		}
		visitedBlocks.add(block);
		if (SimulinkUtils.referencesCustomLibrary(block)) {
			resolveDimensionsForLibraryReferenceBlock(block);
		} else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
			resolveDimensionsForSubsystemReferenceBlock(block);
		} else if (block.getInPorts().isEmpty()) {
			determineDimensionsFromSuccessors(block);
		} else if (block.isOfType("Mux")) {
			determineDimensionsOfMuxBlock(block);
		} else if (block.isOfType("Demux")) {
			determineDimensionsOfDemuxBlock(block);
		} else if (dimensionDependsOnPredecessor(block)) {
			determineDimensionFromPredecessor(block);
		}
	}

	/**
	 * Resolves predecessors and siblings first, then uses the largest common dimension of all
	 * known inputs. If the inputs are incompatible, it only logs and leaves the block unresolved.
	 */
	private void determineDimensionFromPredecessor(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);
		Set<SimulinkMatrix> inputDimensions = resolvedDimensions.getInputDimensionalities(block);
		// Nothing is known upstream yet; a later pass retries.
		if (inputDimensions.isEmpty()) {
			return;
		}
		Optional<SimulinkMatrix> largestSignalDimension = SimulinkDimensionUtils.getLargestCommonSignalDimension(
				inputDimensions);
		largestSignalDimension.ifPresent(simulinkMatrix -> updater.updateDimension(block, simulinkMatrix));
		if (largestSignalDimension.isPresent()) {
			updater.updateDimension(block, largestSignalDimension.get());
		} else {
			LOGGER.info("Encountered input signals with incompatible dimensions for block " + block.getName() + " of " +
					"model " + block.getModel().getName());
		}
	}

	/**
	 * A block with out ports needs work until every out port index has a dimension. For example,
	 * with ports 1 and 2 where only 1 is known, this returns true. A block without out ports needs
	 * work until the store holds any entry for it.
	 */
	private boolean needsUpdate(SimulinkBlock block) {
		if (visitedBlocks.contains(block)) {
			return false;
		}
		if (block.getOutPorts().isEmpty()) {
			return !resolvedDimensions.contains(block);
		}
		return !block.getOutPorts().stream().map(SimulinkPortBase::getIndex)
				.allMatch(index -> resolvedDimensions.contains(block, index));
	}

	private static boolean dimensionDependsOnPredecessor(SimulinkBlock block) {
		return !block.isOfType("SubSystem");
	}

	/**
	 * Collects the port dimensions of all non-subsystem successors and picks the largest common
	 * one. That value is stored and also pushed upstream. With no successors at all, the block
	 * gets the default dimension.
	 */
	private void determineDimensionsFromSuccessors(SimulinkBlock block) {
		List<SimulinkBlock> successors = SimulinkNavigationUtils.getNonSubsystemSuccessorBlocks(block);
		if (successors.isEmpty()) {
			updater.updateDimension(block, SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
			return;
		}
		Set<SimulinkMatrix> possibleDimensions = new HashSet<>();
		for (SimulinkBlock successor : successors) {
			Set<SimulinkMatrix> types = resolvedDimensions.getDimensionalityForAllPorts(successor);
			// One unknown successor aborts the whole inference, so it is never based on a partial
			// set; a later pass retries.
			if (types.isEmpty()) {
				return;
			}
			possibleDimensions.addAll(resolvedDimensions.getDimensionalityForAllPorts(successor));
		}
		Optional<SimulinkMatrix> dimension = SimulinkDimensionUtils.getLargestCommonSignalDimension(
				possibleDimensions);
		if (dimension.isPresent()) {
			updater.updateDimension(block, dimension.get());
			propagateTypeToPredecessor(block, dimension.get().toDimensionFormat());
		}
	}

	/**
	 * When no library model loads, the default goes straight into the store, which marks the block
	 * resolved. Otherwise each loaded model not yet expanded for this block gets a child resolver.
	 * The child is seeded with earlier results for the same library, fed this block's input
	 * dimensions and run, and its output dimensions are copied onto this block.
	 */
	private void resolveDimensionsForLibraryReferenceBlock(SimulinkBlock block)
			throws StorageException {
		checkPrecondition(block);
		List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(block);
		if (libraryModels.isEmpty()) {
			resolvedDimensions.setInformationForBlock(block,
					SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
			return;
		}
		for (SimulinkModel libraryModel : libraryModels) {
            LibraryBlockIdentifier libraryBlockIdentifier = LibraryBlockIdentifier.of(libraryModel, block);
            // The identifier pairs model and block, so the same library used by a different block
            // is still expanded.
            if (visitedLibraryBlocks.contains(libraryBlockIdentifier)) {
                continue;
            }
            visitedLibraryBlocks.add(libraryBlockIdentifier);
            // Reuses the store of a resolver already registered for this library path, so repeated
            // uses start from known dimensions.
            SimulinkResolvedDimensions alreadyResolvedDimensions = getAlreadyResolvedSignalsForLibrary(
                    libraryModel);
            // The child's root is the block inside the library that the reference's source block
            // name selects.
            SimulinkDimensionalityResolver libraryResolver = new SimulinkDimensionalityResolver(libraryModel,
                    libraryLoader, alreadyResolvedDimensions, resolvedDimensionsForEmbeddedModels,
                    SimulinkPropagationUtils.extractReferencedBlock(libraryModel, block.getSourceBlockName()));
            passInformationToInPortsOfLibrary(block, libraryResolver);
            libraryResolver.resolveDimensions(visitedLibraryBlocks);
            fetchInformationFromOutPortsOfLibrary(block, libraryResolver);
            // A later expansion of the same path replaces the earlier resolver in the map.
            resolvedDimensionsForEmbeddedModels.put(libraryModel.getUniformPath(), libraryResolver);
        }
	}

    /**
     * Follows the library reference flow, but the child resolver's root is the whole referenced
     * model rather than an extracted block.
     */
    private void resolveDimensionsForSubsystemReferenceBlock(SimulinkBlock subsystemReferenceBlock)
            throws StorageException {
        checkPrecondition(subsystemReferenceBlock);
        List<SimulinkModel> targetModels =
                libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(subsystemReferenceBlock);
        if (targetModels.isEmpty()) {
            resolvedDimensions.setInformationForBlock(subsystemReferenceBlock,
                    SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
            return;
        }
        for (SimulinkModel targetModel : targetModels) {
            LibraryBlockIdentifier libraryBlockIdentifier = LibraryBlockIdentifier.of(targetModel,
                    subsystemReferenceBlock);
            if (visitedLibraryBlocks.contains(libraryBlockIdentifier)) {
                continue;
            }
            visitedLibraryBlocks.add(libraryBlockIdentifier);
            SimulinkResolvedDimensions alreadyResolvedDimensions = getAlreadyResolvedSignalsForLibrary(
                    targetModel);
            SimulinkDimensionalityResolver libraryResolver = new SimulinkDimensionalityResolver(targetModel,
                    libraryLoader, alreadyResolvedDimensions, resolvedDimensionsForEmbeddedModels,
                    targetModel);
            passInformationToInPortsOfLibrary(subsystemReferenceBlock, libraryResolver);
            libraryResolver.resolveDimensions(visitedLibraryBlocks);
            fetchInformationFromOutPortsOfLibrary(subsystemReferenceBlock, libraryResolver);
            resolvedDimensionsForEmbeddedModels.put(targetModel.getUniformPath(), libraryResolver);
        }
    }

	/**
	 * Returns the dimensions of the resolver registered under the same uniform path, or a new
	 * empty store if there is none.
	 */
	private SimulinkResolvedDimensions getAlreadyResolvedSignalsForLibrary(SimulinkModel
																				   libraryModel)
	{
		SimulinkDimensionalityResolver simulinkDimensionalityResolver =
				resolvedDimensionsForEmbeddedModels.get(libraryModel.getUniformPath());
		if (simulinkDimensionalityResolver == null) {
			return new SimulinkResolvedDimensions();
		}
		return simulinkDimensionalityResolver.getResolvedDimensions();
	}

	/**
	 * Only acts when all ports of the block agree on exactly one dimension; two out ports with
	 * different dimensions push nothing.
	 */
	private void backpropagateDimensionality(SimulinkBlock block) {
		Set<SimulinkMatrix> dimensions = resolvedDimensions.getDimensionalityForAllPorts(block);
		if (dimensions.size() == 1) {
			String dimension = dimensions.stream().findFirst().get().toDimensionFormat();
			propagateTypeToPredecessor(block, dimension);
		}
	}

	/**
	 * Inports with no dimensionality information are updated based on dimensionality of their successors.
	 */
	private void updateTypeLinks() {
		// Only Inport keys with no input dimension are handled; others already have information.
		for (SimulinkBlock block : typeLinks.keySet()) {
			if (SimulinkUtils.isInport(block) && resolvedDimensions.getInputDimensionalities(block).isEmpty()) {
				determineDimensionsFromSuccessors(block);
			}
		}
	}

	private void setDefaultDimensionsForTypeLinks() {
		for (SimulinkBlock block : typeLinks.keySet()) {
			if (resolvedDimensions.getDimensionalityForAllPorts(block).isEmpty()) {
				updater.updateDimension(block, SimulinkMatrixFactory.createMatrixFromDimensions(DEFAULT_DIMENSION));
			}
		}
	}

	/**
	 * Only in port indices with a resolved input dimension are passed, so the child infers the
	 * rest itself.
	 */
	private void passInformationToInPortsOfLibrary(SimulinkBlock libraryBlock,
												   SimulinkDimensionalityResolver libraryResolver) {
		for (SimulinkInPort inPort : libraryBlock.getInPorts()) {
			SimulinkMatrix resolvedDimension = resolvedDimensions.getInputDimensionality(libraryBlock,
					inPort.getIndex());
			if (resolvedDimension != null) {
				libraryResolver.addResolvedInPortDimension(inPort.getIndex(), resolvedDimension);
			}
		}
	}

	private void fetchInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock,
													   SimulinkDimensionalityResolver libraryResolver) {
		// Keys are port identifiers as strings, passed unchanged to the updater for the matching
		// port of the reference block.
		Map<String, SimulinkMatrix> outputDimensionsOfLibrary = libraryResolver.getResolvedOutPortDimensions();
		for (Map.Entry<String, SimulinkMatrix> entry : outputDimensionsOfLibrary.entrySet()) {
			String port = entry.getKey();
			SimulinkMatrix dimension = entry.getValue();
			updater.updateDimension(libraryBlock, port, dimension);
		}
	}

	/**
	 * Checks that the preconditions for a valid type resolution is fulfilled by a given block.
	 *
	 * @param block whose predecessors and siblings will be checked.
	 * @throws StorageException if call of {@link #resolveDimensions(SimulinkBlock)} fails.
	 */
	private void checkPrecondition(SimulinkBlock block) throws StorageException {
		// Resolving these first makes input dimensions available; visitedBlocks stops this
		// recursion from cycling.
		List<SimulinkBlock> predecessors = SimulinkNavigationUtils.getPredecessorAndSiblingsBlocks(block);
		for (SimulinkBlock predecessor : predecessors) {
			if (predecessor != null && needsUpdate(predecessor)) {
				resolveDimensions(predecessor);
			}
		}
	}

	/**
	 * For an Inport, the target is the block feeding the parent's port whose number is in the
	 * "Port" parameter, which crosses out of the subsystem. For any other block, the targets are
	 * its direct predecessors.
	 */
	private void propagateTypeToPredecessor(SimulinkBlock block, String dimension) {
		List<SimulinkBlock> blocksToUpdate = new ArrayList<>();
		if (SimulinkUtils.isInport(block)) {
			String port = block.getParameter("Port");
			Optional<SimulinkBlock> parentPredecessor =
					SimulinkNavigationUtils.getPredecessorBlockFromInputPort(block.getParent(), port);
			parentPredecessor.ifPresent(blocksToUpdate::add);
		} else {
			blocksToUpdate = SimulinkNavigationUtils.getPredecessors(block);
		}
		for (SimulinkBlock predecessor : blocksToUpdate) {
			// Predecessors that already have any stored dimension are never changed here; the new
			// dimension is merged with their port dimensions by largest common dimension.
			if (!resolvedDimensions.contains(predecessor)) {
				Set<SimulinkMatrix> currentDimensions = resolvedDimensions.getDimensionalityForAllPorts(predecessor);
				currentDimensions.add(SimulinkMatrixFactory.createMatrixFromDimensions(dimension));
				Optional<SimulinkMatrix> newDimensionality =
						SimulinkDimensionUtils.getLargestCommonSignalDimension(currentDimensions);
				newDimensionality.ifPresent(simulinkMatrix -> updater.updateDimension(predecessor, simulinkMatrix));
			}
		}
	}

	/**
	 * Output width is the sum of the input widths: a scalar counts 1, anything else its row count
	 * if positive, else its column count. For example, a scalar, a 3-row input and a 4-column
	 * input with no positive row count give 8. Port 1's orientation decides whether the result is
	 * (8, -1) or (-1, 8).
	 */
	private void determineDimensionsOfMuxBlock(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);
		List<SimulinkMatrix> inputDimensions = resolvedDimensions.getInputDimensionalitiesAsList(block);
		if (inputDimensions.isEmpty()) {
			return;
		}
		long sum = 0;
		for (SimulinkMatrix dimension : inputDimensions) {
			if (dimension.isScalar()) {
				sum++;
				continue;
			}
			if (dimension.getNumberOfRows() > 0) {
				sum += dimension.getNumberOfRows();
				continue;
			}
			sum += dimension.getNumberOfColumns();
		}
		SimulinkMatrix port1Dimension = resolvedDimensions.getInputDimensionality(block, "1");
		// The sum is computed first, but nothing is stored without a port 1 dimension.
		if(port1Dimension == null) {
			LOGGER.info("Input dimensionality of Mux block " + block.getName() + " in model "+
					block.getModel().getUniformPath() +" is null.");
			return;
		}
		SimulinkMatrix outputDimension;
		if (port1Dimension.getNumberOfRows() > 0) {
			outputDimension = new SimulinkMatrix(sum, -1);
		} else {
			outputDimension = new SimulinkMatrix(-1, sum);
		}
		resolvedDimensions.setInformationForBlock(block, outputDimension);
	}

	/**
	 * Splits the longer axis of input 1 across the out ports in order, giving each port its even
	 * share of the remainder plus what is left over. For a length of 7 over 3 ports, the first
	 * port gets 7/3 + 7%3 = 3 and leaves 4. The second gets 4/2 + 0 = 2 and the third gets the
	 * final 2.
	 */
	private void determineDimensionsOfDemuxBlock(SimulinkBlock block) throws StorageException {
		checkPrecondition(block);
		SimulinkMatrix inputDimension = resolvedDimensions.getInputDimensionality(block, "1");
		if (inputDimension == null) {
			return;
		}
		int remainingNumberOfOutPorts = block.getOutPorts().size();
		long remainingSignalSize = Math.max(inputDimension.getNumberOfRows(), inputDimension.getNumberOfColumns());
		for (SimulinkOutPort port : block.getOutPorts()) {
			long newLength = remainingSignalSize / remainingNumberOfOutPorts +
					remainingSignalSize % remainingNumberOfOutPorts;
			remainingSignalSize -= newLength;
			remainingNumberOfOutPorts--;
			// A one-wide share is stored as -1, so that output gets -1 on both axes.
			if(newLength == 1) {
				newLength = -1L;
			}
			SimulinkMatrix outputDimension = new SimulinkMatrix(newLength, -1);
			resolvedDimensions.setInformationForBlock(block, port.getIndex(), outputDimension);
		}

	}

}
