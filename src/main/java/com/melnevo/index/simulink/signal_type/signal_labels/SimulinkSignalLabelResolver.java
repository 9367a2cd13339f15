package com.melnevo.index.simulink.signal_type.signal_labels;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.LibraryBlockIdentifier;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;
import com.melnevo.index.simulink.signal_type.SimulinkPropagationUtils;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLinkExtractor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Resolves the signal labels in a Simulink model.
 */
public class SimulinkSignalLabelResolver {

    private final @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels;

    private final SimulinkLibraryLoader libraryLoader;
    private final SimulinkModel model;
    private final Map<String, SimulinkSignalLabelResolver> signalLabelsForEmbeddedModels;

    /**
     * Keeps track of the signal labels entering the analyzed model through inports or subsystems from within the model
     * being analyzed or by a parent model.
     */
    private final Map<String, String> resolvedInportSignalLabels = new HashMap<>();

    /**
     * This {@link SimulinkBlock} is the model's block that is referencing the analyzed model. It can be either a
     * library block ({@link SimulinkUtils#referencesCustomLibrary(SimulinkBlock)}) or an embedded model
     * ({@link SimulinkUtils#isSubsystemReferenceBlock(SimulinkBlock)}). If it is a subsystem block, for example, the
     * block contains the signal labels of the outgoing signals.
     */
    private final @NonNull SimulinkBlock referencedBlock;
    /**
     * Keeps track of the signal labels leaving the analyzed model through outports from the model being analyzed or by a
     * parent model.
     */
    private final Map<String, String> resolvedOutPortSignalLabels = new HashMap<>();

    private final SimulinkSignalLabelUpdater updater;
    private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

    @VisibleForTesting
    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader) {
        // Starts with empty labels and an empty embedded-model map, so the analysis begins from
        // the model itself with no parent context.
        this(model, libraryLoader, new SimulinkPropagatedSignalLabels(), new HashMap<>());
    }

    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
                                       @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels) {
        this(model, libraryLoader, propagatedSignalLabels, new HashMap<>());
    }

    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
                                       @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels,
                                       Map<String, SimulinkSignalLabelResolver> signalLabelsForEmbeddedModels) {
        // A null block name makes extractReferencedBlock pick the model-level root; library
        // resolvers instead pass the source block name.
        this(model, libraryLoader, propagatedSignalLabels, signalLabelsForEmbeddedModels,
                SimulinkPropagationUtils.extractReferencedBlock(model, null));
    }

    public SimulinkSignalLabelResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
                                       @NonNull SimulinkPropagatedSignalLabels propagatedSignalLabels,
                                       Map<String, SimulinkSignalLabelResolver> signalLabelsForEmbeddedModels,
                                       @NonNull SimulinkBlock analysisRootBlock) {
        this.model = model;
        this.libraryLoader = libraryLoader;
        this.propagatedSignalLabels = propagatedSignalLabels;
        this.signalLabelsForEmbeddedModels = signalLabelsForEmbeddedModels;
        referencedBlock = analysisRootBlock;

        // Type links are extracted from the analysis root block, not from the model, so a library
        // resolver only links blocks below the referenced library block.
        typeLinks = new SimulinkTypeLinkExtractor(referencedBlock).extractSignalLabelTypeLinks();
        // This updater shares the same propagatedSignalLabels instance as the input analyser, so
        // writes from either side land in one result object.
        updater = new SimulinkSignalLabelUpdater(propagatedSignalLabels, typeLinks);
    }

    /**
     * visitedLibraryBlocks is shared across nested resolvers so a library or referenced model
     * already being analysed for a given block is not entered again.
     */
    public Map<String, SimulinkPropagatedSignalLabels> resolveSignalLabels(
            Set<LibraryBlockIdentifier> visitedLibraryBlocks) throws StorageException {

        SimulinkSignalLabelResolverFromInput inputAnalyser =
                new SimulinkSignalLabelResolverFromInput(libraryLoader, propagatedSignalLabels, typeLinks,
                        signalLabelsForEmbeddedModels, visitedLibraryBlocks);

        // Order matters: inport labels from the parent must be seeded before the input analysis
        // runs, and outport labels can only be collected after it has finished.
        initializeInPortSignalLabels();
        inputAnalyser.resolveSignalLabels(model);
        setResolvedOutPortSignalLabels();

        return fetchResult();
    }

    /**
     * Searches through all blocks inside the model which is being analyzed (variable {@code referencedBlock}), which
     * are of type InPort. For each InPort, the signal label gets written back to the control port. If a signal label
     * from the incoming line of a subsystem block is present for an inport of the subsystem, this one gets used.
     * Technically, this makes the value in the resolved input analysis overwrite other resolved types. Since it is more
     * accurate, this happens by design.
     */
    private void initializeInPortSignalLabels() {
        // With no labels handed in by a parent, there is nothing to write back, so the sub-block
        // scan is skipped; this always holds for a top-level resolver built without calls to
        // addResolvedInportSignalLabels.
        if (resolvedInportSignalLabels.isEmpty()) {
            return;
        }
        for (SimulinkBlock sub_block : referencedBlock.getSubBlocks()) {
            if (SimulinkUtils.isInport(sub_block)) {
                String port = sub_block.getParameter("Port");
                if (resolvedInportSignalLabels.containsKey(port)) {
                    updater.updateInformation(sub_block, resolvedInportSignalLabels.get(port));
                }
            }
        }
    }

    /**
     * Searches through all blocks inside the model which is being analyzed (variable {@code referencedBlock}), a
     * referenced library, or an embedded model. We only care about blocks which are of the type OutPort. The resolved
     * signal labels are then added to the map of resolved signal labels for all OutPorts in order to be propagated.
     * <p>
     * Furthermore, the method adds the resolved signal label of each outport to the blocks on the parent level. For
     * instance, when resolving the signal labels of the following setup, we first analyze the embedded model which
     * contains the outport and then look at the parent level to resolve also there ("Outport 2").
     *
     * <pre>
     * Embedded Model
     *      │
     * [Outport 2]
     * [Subsytem 1]
     * </pre>
     */
    private void setResolvedOutPortSignalLabels() {
        for (SimulinkBlock block : referencedBlock.getSubBlocks()) {
            if (SimulinkUtils.isOutport(block)) {
                String portNumber = block.getParameter("Port");
                String signalLabel =
                        propagatedSignalLabels.getPropagatedOutputSignalLabelsForBlock(block, portNumber);
                // A null label is stored as well, so callers can see every outport number, even
                // where nothing was resolved.
                resolvedOutPortSignalLabels.put(portNumber, signalLabel);
                // The label is also written onto the parent of the outport under the same port
                // number, so the enclosing level sees the label leaving this subsystem.
                updater.updateInformation(block.getParent(), portNumber, signalLabel);
            }
        }
    }

    /**
     * @return a map from output-port numbers (1-indexed) to signal labels.
     */
    public Map<String, String> getResolvedOutPortSignalLabels() {
        return resolvedOutPortSignalLabels;
    }

    /**
     * @param portIndex           (1-indexed) the port-index, i.e., the order in which the subsystem block has the
     *                            entering lines. A parameter of {@code lport} means that the information is propagated
     *                            into the referenced blocks inport with {@code lport=1}
     * @param resolvedSignalLabel the signal label which is entering the port with number {@code lport}
     */
    public void addResolvedInportSignalLabels(String portIndex, String resolvedSignalLabel) {
        // Must be called before resolveSignalLabels; entries added afterwards are not applied,
        // since inports are only initialised at the start of the run.
        resolvedInportSignalLabels.put(portIndex, resolvedSignalLabel);
    }

    /**
     * Fetches the result from all analyzers and saves them as one object containing all propagated signal labels.
     */
    private Map<String, SimulinkPropagatedSignalLabels> fetchResult() {
        Map<String, SimulinkPropagatedSignalLabels> results = new HashMap<>();
        // The model's own labels are keyed by its uniform path; an embedded model with the same
        // path would replace this entry.
        results.put(model.getUniformPath(), propagatedSignalLabels);
        // Each child resolver contributes its own label object, keyed by its uniform path.
        signalLabelsForEmbeddedModels.forEach(
                (uniformPathChildren, analysis) -> results.put(uniformPathChildren, analysis.propagatedSignalLabels));
        return results;
    }

    public @NonNull SimulinkPropagatedSignalLabels getPropagatedSignalLabels() {
        return propagatedSignalLabels;
    }

}
