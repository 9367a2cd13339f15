package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Contains functionality to identify / create new taint sinks. */
public class TaintSinkRecognizer {

    /** Placeholder in sink description templates that is replaced by the variable name. */
    static final String VARIABLE_NAME_PLACEHOLDER = "%variableName%";

    /**
     * Illicit variables are inserted into this template and yield the final
     * description.
     */
    private static final String PRINTLN_SINK_DESCRIPTION_TEMPLATE = "Tainted variable " + VARIABLE_NAME_PLACEHOLDER
            + " is printed here.";

    /**
     * Not instantiable; all behaviour is reached through the static methods.
     */
    private TaintSinkRecognizer() {
    }

    /**
     * Examines the given node to see if it should be treated as a taint sink.
     *
     * @param node
     *            This can be any node of the CFG.
     * @param state
     *            The analysis state that is currently being modified. Assumed to
     *            hold references for all methods called by / for which taint
     *            properties were derived in one of the blocks possibly leading
     *            to the current node.
     * @param elementInfo
     *            The element the analysis is running on.
     * @param logger
     *            A logger.
     * @return The pairs of reference and sink for the elements in the given
     *         node that shall be interpreted as sinks (e.g. a print statement).
     *         An empty list is returned otherwise.
     */
    public static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinkRelations(ControlFlowNode node,
            MethodTaintGraphGenerationAnalysisState state, TokenElementInfo elementInfo, ISolmeRioLogger logger,
            StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // Synthetic nodes and nodes without tokens have no source location to attach a sink to, so
        // they never yield sinks.
        if (node.isSynthetic() || node.getTokens().isEmpty()) {
            return PairList.emptyPairList();
        }
        // Only ABAP and Java have sink rules; every other language yields an empty list rather
        // than failing.
        switch (elementInfo.getLanguage()) {
        case ABAP:
            return new AbapTaintSinkRecognizer(logger).getAbapSinkRelations(node, state, elementInfo, offsetTransformer,
                    rawLineOffsetConverter);
        case JAVA:
            return getJavaSinkRelations(node, state, elementInfo, logger, offsetTransformer, rawLineOffsetConverter);
        default:
            return PairList.emptyPairList();
        }
    }

    /**
     * Check whether the given variable name is known to the state. If so:
     * return a new TaintGraphSink instance, with the appropriate reference.
     */
    static Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> getSinkIfKnownVariable(String potentialVariableName,
            String sinkDescriptionTemplate, MethodTaintGraphGenerationAnalysisState state,
            List<IToken> sinkStatementTokens, ETaintSinkType type, TokenElementInfo elementInfo, ISolmeRioLogger logger,
            StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        // Checked before the empty-token guard, so a variable unknown to the state returns empty
        // even when the token list is empty.
        if (!state.containsReferenceFor(potentialVariableName)) {
            return Optional.empty();
        }

        // The first token anchors the sink and the location spans all tokens, so at least one
        // token is required.
        if (sinkStatementTokens.isEmpty()) {
            throw new IllegalArgumentException("Cannot create sink for empty tokens");
        }

        // Every occurrence of the placeholder is replaced, e.g. "Tainted variable %variableName%
        // is printed here." with "x" gives "Tainted variable x is printed here."
        String description = sinkDescriptionTemplate.replace(VARIABLE_NAME_PLACEHOLDER, potentialVariableName);
        TaintGraphSink sink = new TaintGraphSink(sinkStatementTokens.get(0),
                TaintAnalysisUtils.createLocationForTokens(sinkStatementTokens, elementInfo, offsetTransformer,
                        rawLineOffsetConverter),
                potentialVariableName, description, type, state.getMethodIdentifier());

        TaintGraphReferenceBase reference = state.getReferenceFor(potentialVariableName);
        // The state can report a name as known and still map it to null; such a variable is logged
        // and yields no sink instead of a pair with a null reference.
        if (reference == null) {
            logger.warn(
                    "Did not find reference for read variable " + potentialVariableName + "(" + elementInfo.getUniformPath() + ")");
            return Optional.empty();
        }

        return Optional.of(new Pair<>(reference, sink));
    }

    /**
     * The sink covers the whole token list, not only the token at the index; the name is
     * lower-cased before the state lookup, so the state keys are expected in lower case.
     */
    static Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> getSinkIfKnownVariableAt(
            int indexOfPotentialVariableToken, List<IToken> tokens, ETaintSinkType type,
            String sinkDescriptionTemplate, TokenElementInfo element, MethodTaintGraphGenerationAnalysisState state,
            ISolmeRioLogger logger, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        return getSinkIfKnownVariable(tokens.get(indexOfPotentialVariableToken).getText().toLowerCase(),
                sinkDescriptionTemplate, state, tokens, type, element, logger, offsetTransformer,
                rawLineOffsetConverter);
    }

    private static PairList<TaintGraphReferenceBase, TaintGraphSink> getJavaSinkRelations(ControlFlowNode node,
            MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, ISolmeRioLogger logger,
            StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
        PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
        // This is a plain substring test on the token list's string form, so any token text
        // containing "println" marks the whole node, whatever the call target.
        if (node.getTokens().toString().contains("println")) {
            // Every read in the node that the state knows becomes a sink, not only the printed
            // argument.
            sinkRelations.addAll(getSinksForAllReadKnownVariables(node, PRINTLN_SINK_DESCRIPTION_TEMPLATE, state, element,
                    node.getTokens(), ETaintSinkType.OTHER, logger, offsetTransformer, rawLineOffsetConverter));
        }
        return sinkRelations;
    }

    /**
     * Checks for each of the reads in the node whether it is known to the state.
     * For the intersection of reads and known variables, records a sink in the
     * result set.
     */
    static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinksForAllReadKnownVariables(ControlFlowNode node,
            String sinkDescriptionTemplate, MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element,
            List<IToken> tokens, ETaintSinkType type, ISolmeRioLogger logger, StringOffsetTransformer offsetTransformer,
            LineOffsetConverter rawLineOffsetConverter) {
        PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
        // Reads unknown to the state are skipped; a node reading two known variables yields two
        // pairs sharing the same sink location.
        for (String read : node.getReadWriteInfo().getReads()) {
            Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> optionalSinkRelation = getSinkIfKnownVariable(read,
                    sinkDescriptionTemplate, state, tokens, type, element, logger, offsetTransformer,
                    rawLineOffsetConverter);
            if (optionalSinkRelation.isPresent()) {
                sinkRelations.add(optionalSinkRelation.get().getFirst(), optionalSinkRelation.get().getSecond());
            }
        }
        return sinkRelations;
    }

}
