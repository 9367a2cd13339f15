/*
 * Enriched method taint graphs are stored per file: each store key is a uniform path, and its
 * value is the serialized collection of graphs for that file's methods, keyed by method
 * identifier. The update reads each affected file entry once, removes the deleted methods and
 * overwrites the updated ones. It then collects each entry to rewrite or delete, and applies all
 * deletions and writes in one batch after the loop.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

@Index(name = EnrichedMethodTaintGraphIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
        EStorageOption.BRANCHED })
public class EnrichedMethodTaintGraphIndex extends MethodTaintGraphIndexBase<MethodTaintGraphWithPaths> {

    public static final String INDEX_NAME = "enriched-method-taint-graphs";

    /** Constructor. */
    public EnrichedMethodTaintGraphIndex(IStore store) {
        super(store);
    }

    /**
     * Updates this index based on the given map of method identifiers and taint graphs
     * which were generated after applying paths to the initial method taint graph.
     *
     * @param taintGraphsToUpdateByMethodId Taint graphs to update/add indexed by method identifier.
     * @param removedMethodIdentifiers      Identifiers of methods that should be removed from the index.
     */
    public void updateMethodTaintGraphs(Map<String, MethodTaintGraphWithPaths> taintGraphsToUpdateByMethodId,
            Set<String> removedMethodIdentifiers) throws StorageException {
        // Deleted identifiers are grouped by the file path taken from each identifier, so each
        // file entry is edited once however many of its methods change.
        Map<String, List<String>> removedByUniformPath = removedMethodIdentifiers.stream()
                .collect(Collectors.groupingBy(TaintAnalysisUtils::getUniformPathFromMethodIdentifier));
        Map<String, List<MethodTaintGraphWithPaths>> updatedByUniformPath = taintGraphsToUpdateByMethodId.values()
                .stream().collect(Collectors.groupingBy(
                        taintGraph -> TaintAnalysisUtils.getUniformPathFromMethodIdentifier(taintGraph.getMethodIdentifier())));
        // The union visits files that only lose methods, files that only gain or change methods,
        // and files that do both, once each.
        List<String> uniformPaths = new ArrayList<>(
                CollectionUtils.unionSet(removedByUniformPath.keySet(), updatedByUniformPath.keySet()));
        // The loop pairs rawValues.get(i) with uniformPaths.get(i), so the i-th value must belong
        // to the i-th path.
        List<byte[]> rawValues = store.getWithStrings(uniformPaths);
        PairList<String, byte[]> keysValuesToWrite = new PairList<>();

        List<String> keysToDelete = new ArrayList<>();
        for (int i = 0; i < uniformPaths.size(); i++) {
            String uniformPath = uniformPaths.get(i);

            Map<String, MethodTaintGraphWithPaths> taintGraphsByMethodId = deserializeToMap(rawValues.get(i));
            // Removal runs before the puts, so a method that is both removed and updated ends up
            // stored with its new graph.
            taintGraphsByMethodId.keySet().removeAll(removedByUniformPath.getOrDefault(uniformPath, Collections.emptyList()));
            for (MethodTaintGraphWithPaths graph : updatedByUniformPath.getOrDefault(uniformPath, Collections.emptyList())) {
                taintGraphsByMethodId.put(graph.getMethodIdentifier(), graph);
            }

            // A file whose last methods were removed loses its key entirely; for example, removing
            // both methods of a two-method file deletes that path.
            if (taintGraphsByMethodId.isEmpty()) {
                keysToDelete.add(uniformPath);
            } else {
                keysValuesToWrite.add(uniformPath, sortAndSerialize(taintGraphsByMethodId.values()));
            }
        }

        // Store calls are skipped when there is nothing to remove or write.
        if (!keysToDelete.isEmpty()) {
            store.removeWithStrings(keysToDelete);
        }
        if (!keysValuesToWrite.isEmpty()) {
            store.putWithStrings(keysValuesToWrite);
        }
    }

}
