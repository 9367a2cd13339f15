package com.melnevo.index.simulink.signal_type.signal_labels;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.LibraryBlockIdentifier;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLinkExtractor;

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
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Resolves the signal labels of the input for embedded models and library blocks. One object of this class can be used
 * for multiple calls to {@code resolveSignalLabels}.
 */
class SimulinkSignalLabelResolverFromInput {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SimulinkPropagatedSignalLabels propagatedSignalLabels;

    private final SimulinkLibraryLoader libraryLoader;
    private final SimulinkSignalLabelUpdater updater;
    /**
     * This Set is only used for decisions whether to recurse or not. Recursion means we analyze either library blocks
     * or embedded models and both happen as soon as we encounter a library or embedded model. With this set we assure
     * that we don't recurse into the same block infinitely.
     */
    private final Set<SimulinkBlock> visitedBlocks = new HashSet<>();
    /**
     * This Set serves the same purpose as {@link SimulinkSignalLabelResolverFromInput#visitedBlocks}, however, for
     * library blocks.
     */
    private final Set<LibraryBlockIdentifier> visitedLibraryBlocks;
    private final Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels;

    public SimulinkSignalLabelResolverFromInput(SimulinkLibraryLoader libraryLoader,
                                                SimulinkPropagatedSignalLabels propagatedSignalLabels,
                                                Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
                                                Map<String, SimulinkSignalLabelResolver> resolvedSignalLabelsForEmbeddedModels,
                                                Set<LibraryBlockIdentifier> visitedLibraryBlocks) {
        this.libraryLoader = libraryLoader;
        this.propagatedSignalLabels = propagatedSignalLabels;
        this.resolvedSignalLabelsForEmbeddedModels = resolvedSignalLabelsForEmbeddedModels;
        updater = new SimulinkSignalLabelUpdater(propagatedSignalLabels, typeLinks);
        this.visitedLibraryBlocks = visitedLibraryBlocks;
    }

    /**
     * Starts the analysis of resolving the signal labels present in the input signal. It works by calling
     * {@code resolveSignalLabelsFromInput} on all sub-blocks and repeats this in case that the update by
     * {@code resolveSignalLabelsFromInput} has changed something.
     *
     * @param model          the {@link SimulinkModel} for which the signal labels should be resolved
     */
    public void resolveSignalLabels(SimulinkModel model) throws StorageException {
        List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, false, false);
        // The model itself is marked visited so a block resolving back to it is not entered again
        // during the first pass.
        visitedBlocks.add(model);

        resolveSignalLabels(blocks);
    }

    /**
     * First call {@code resolveSignalLabelsFromInput} to resolve the information present in the input. Then, repeat in
     * case that something was updated - this could either mean I am inside a subsystem or inside a loop.
     *
     * @param blocks         a {@link List} of {@link SimulinkBlock}s for which the signal labels of the input should be
     *                       resolved.
     */
    private void resolveSignalLabels(List<SimulinkBlock> blocks) throws StorageException {

        // Starts at -1 so that the first computed hash never counts as unchanged, and at least a
        // second pass runs whenever the first pass changed something.
        long previousHash = -1;

        while (true) {
            updater.setBlocksUpdated(false);

            resolveSignalLabelsFromInput(blocks);

            // Cleared after every pass so the next pass may revisit blocks whose inputs have since
            // changed; recursion is prevented only within a single pass.
            visitedBlocks.clear();

            if (!updater.hasBeenUpdated()) {
                return;
            }

            // Stops when a pass reports updates but the resolved state hashes the same as after
            // the previous pass, which ends loops that keep rewriting identical values.
            long currentHash = updater.calculateResolvedInformationHash();
            if (currentHash == previousHash) {
                return;
            }
            previousHash = currentHash;
        }
    }

    /**
     * Calls {@code resolveSignalLabelsFromInput} on all subBlocks in order to resolve the information present in the
     * input.
     */
    private void resolveSignalLabelsFromInput(List<SimulinkBlock> blocks) throws StorageException {
        for (SimulinkBlock block : blocks) {
            resolveSignalLabelsFromInput(block);
        }
    }

    private void resolveSignalLabelsFromInput(SimulinkBlock block) throws StorageException {

        // A block is skipped if this pass already visited it or if all its outports (or, for
        // blocks without outports, the block itself) already have a label.
        if (!needsUpdate(block)) {
            return;
        }

        // Marked before recursing so that a cycle through libraries or subsystems reaches this
        // block again only as a no-op.
        visitedBlocks.add(block);

        // Library references are checked before subsystem references and the plain SubSystem type,
        // so a block matching several of these is handled as the first one.
        if (SimulinkUtils.referencesCustomLibrary(block)) {
            resolveSignalLabelsForLibrary(block);
        } else if (SimulinkUtils.isSubsystemReferenceBlock(block)) {
            resolveSignalLabelsForSubsystemReferenceBlock(block);
        } else if (block.isOfType("SubSystem")) {
            setInportSignalLabelsForSubsystem(block);
        } else if (SimulinkTypeLinkExtractor.BLOCK_TYPES_ACCEPTING_PROPAGATED_SIGNAL_LABEL.contains(block.getType())) {
            propagateEnteredSignalLabelToBlock(block);
        }
    }

    private boolean needsUpdate(SimulinkBlock block) {

        if (visitedBlocks.contains(block)) {
            return false;
        }

        // Blocks without outports, such as sinks, are tracked by a block-level entry rather than
        // per port.
        if (block.getOutPorts().isEmpty()) {
            return !propagatedSignalLabels.contains(block);
        }

        for (SimulinkOutPort outport : block.getOutPorts()) {
            String portIndex = outport.getIndex();
            if (!propagatedSignalLabels.contains(block, portIndex)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls {@code resolveSignalLabels} for the library block in order to resolve the signals present in the input.
     */
    private void resolveSignalLabelsForLibrary(SimulinkBlock block) throws StorageException {
        List<SimulinkModel> libraryModels = libraryLoader.loadLibraryFromReferenceBlock(block);

        // If the library cannot be loaded, the block is recorded with a null label so needsUpdate
        // no longer selects it, and iteration can settle.
        if (libraryModels.isEmpty()) {
            updater.updateInformation(block, null);
            return;
        }

        for (SimulinkModel libraryModel : libraryModels) {
            LibraryBlockIdentifier libraryBlockIdentifier = LibraryBlockIdentifier.of(libraryModel, block);

            // The key combines library model and referencing block, so the same library used by
            // two different blocks is still analysed once for each.
            if (visitedLibraryBlocks.contains(libraryBlockIdentifier)) {
                continue;
            }
            visitedLibraryBlocks.add(libraryBlockIdentifier);

            // Reuses labels already resolved for this library path, so results from an earlier
            // reference build on each other instead of starting empty.
            SimulinkPropagatedSignalLabels alreadyResolvedSignals = getAlreadyResolvedSignalsForLibrary(libraryModel);

            SimulinkSignalLabelResolver librarySignalLabelAnalyser =
                    new SimulinkSignalLabelResolver(libraryModel, libraryLoader, alreadyResolvedSignals,
                            resolvedSignalLabelsForEmbeddedModels,
                            SimulinkPropagationUtils.extractReferencedBlock(libraryModel, block.getSourceBlockName()));

            // Input labels must be passed in before the nested run and outputs read only after it,
            // mirroring the order in the nested resolver.
            passInformationToInPortsOfLibrary(block, librarySignalLabelAnalyser);
            librarySignalLabelAnalyser.resolveSignalLabels(visitedLibraryBlocks);
            fetchInformationFromOutPortsOfLibrary(block, librarySignalLabelAnalyser);

            // Registered under the library's uniform path, replacing any earlier resolver for that
            // path, so the last one analysed is what the result reports.
            resolvedSignalLabelsForEmbeddedModels.put(libraryModel.getUniformPath(), librarySignalLabelAnalyser);
        }
    }

    /**
     * Calls {@code resolveSignalLabels} for the directly embedded models of the subsystem block in order to resolve the
     * signals present in the input.
     */
    private void resolveSignalLabelsForSubsystemReferenceBlock(SimulinkBlock subsystemReferenceBlock)
            throws StorageException {
        List<SimulinkModel> targetModels =
                libraryLoader.loadReferencedModelFromSubsystemReferenceBlock(subsystemReferenceBlock);

        if (targetModels.isEmpty()) {
            updater.updateInformation(subsystemReferenceBlock, null);
            return;
        }

        for (SimulinkModel targetModel : targetModels) {
            LibraryBlockIdentifier libraryBlockIdentifier = LibraryBlockIdentifier.of(targetModel,
                    subsystemReferenceBlock);

            if (visitedLibraryBlocks.contains(libraryBlockIdentifier)) {
                continue;
            }
            visitedLibraryBlocks.add(libraryBlockIdentifier);

            SimulinkPropagatedSignalLabels alreadyResolvedSignals =
                    getAlreadyResolvedSignalsForLibrary(targetModel);

            SimulinkSignalLabelResolver targetModelSignalLabelAnalyser =
                    new SimulinkSignalLabelResolver(targetModel, libraryLoader, alreadyResolvedSignals,
                            resolvedSignalLabelsForEmbeddedModels, targetModel);

            passInformationToInPortsOfLibrary(subsystemReferenceBlock, targetModelSignalLabelAnalyser);
            targetModelSignalLabelAnalyser.resolveSignalLabels(visitedLibraryBlocks);
            fetchInformationFromOutPortsOfLibrary(subsystemReferenceBlock, targetModelSignalLabelAnalyser);

            resolvedSignalLabelsForEmbeddedModels.put(targetModel.getUniformPath(), targetModelSignalLabelAnalyser);
        }
    }

    /**
     * Set the signal labels for inport blocks inside subsystems.
     */
    private void setInportSignalLabelsForSubsystem(SimulinkBlock block) {
        for (SimulinkInPort inPort : block.getInPorts()) {
            String resolvedSignalLabel = propagatedSignalLabels.getInputSignalLabels(block, inPort.getIndex());

            // Ports without a known incoming label are left untouched, so an inport keeps what it
            // already holds.
            if (resolvedSignalLabel == null) {
                continue;
            }
            // Every inport block inside the subsystem with this port index receives the label,
            // which covers duplicated inport blocks.
            for (SimulinkBlock inport : SimulinkUtils.findInPortBlocks(block, inPort.getIndex())) {
                updater.updateInformation(inport, resolvedSignalLabel);
            }
        }
    }

    /**
     * Save the signal labels of the input of the blocks which support signal label propagation. If the line has no name,
     * it can be ignored since the label will not change, only the type.
     */
    private void propagateEnteredSignalLabelToBlock(SimulinkBlock block) {

        // Only a warning; all incoming lines are still processed, so with several named inputs the
        // last one wins.
        if (block.getInPorts().size() > 1) {
            LOGGER.warn(
                    "Blocks which support signal label propagation are expected to only have one incoming signal. " +
                            "The following block has multiple incoming signals: " + block.getNamePretty());
        }

        for (SimulinkInPort inport : block.getInPorts()) {
            SimulinkLine inline = inport.getLine();

            if (inline == null) {
                continue;
            }
            Optional<String> enteredSignalLabel = inline.getName();
            // Unnamed lines are skipped, so a block fed only by unnamed lines receives no label
            // and stays a candidate for later passes.
            if (enteredSignalLabel.isEmpty()) {
                continue;
            }

            updater.updateInformation(block, enteredSignalLabel.get());
        }
    }

    private SimulinkPropagatedSignalLabels getAlreadyResolvedSignalsForLibrary(SimulinkModel libraryModel) {
        SimulinkSignalLabelResolver simulinkSignalLabelResolver =
                resolvedSignalLabelsForEmbeddedModels.get(libraryModel.getUniformPath());
        if (simulinkSignalLabelResolver == null) {
            // A fresh object means the nested resolver writes into a new store, which is only
            // linked back once it is registered after the run.
            return new SimulinkPropagatedSignalLabels();
        }

        return simulinkSignalLabelResolver.getPropagatedSignalLabels();
    }

    private void passInformationToInPortsOfLibrary(SimulinkBlock libraryBlock,
                                                   SimulinkSignalLabelResolver librarySignalLabelAnalyser) {
        for (SimulinkInPort inPort : libraryBlock.getInPorts()) {
            String resolvedSignalLabel = propagatedSignalLabels.getInputSignalLabels(libraryBlock, inPort.getIndex());

            // Null labels are passed on too, so the nested resolver gets an entry for every port,
            // even ones with no resolved label.
            librarySignalLabelAnalyser.addResolvedInportSignalLabels(inPort.getIndex(), resolvedSignalLabel);
        }
    }

    private void fetchInformationFromOutPortsOfLibrary(SimulinkBlock libraryBlock,
                                                       SimulinkSignalLabelResolver libraryDataTypeAnalyser) {
        Map<String, String> outputSignalLabelsOfLibrary = libraryDataTypeAnalyser.getResolvedOutPortSignalLabels();

        for (Map.Entry<String, String> entry : outputSignalLabelsOfLibrary.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Keys are the library's 1-indexed outport numbers and are written to the matching
            // output ports of the referencing block.
            updater.updateInformation(libraryBlock, key, value);
        }
    }

}
