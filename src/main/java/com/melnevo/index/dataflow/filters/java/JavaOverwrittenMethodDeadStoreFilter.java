/*
 * Tells the shared overwritten-method dead-store filter base whether a Java control flow graph
 * belongs to an overriding method or a lambda. It inspects only the graph's first entity, treated
 * as the method. It returns true when the override-annotation matcher accepts that entity or when
 * its subtype is lambda.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Overwritten method dead store filter for Java.
 */
public class JavaOverwrittenMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

    @Override
    protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
        CCSMAssert.isFalse(controlFlowGraph.getEntities().isEmpty(), "control flow graph without entities");

        ShallowEntity methodEntity = controlFlowGraph.getEntities().get(0);
        if (JavaDataFlowHeuristic.OVERRIDE_ANNOTATION_MATCHER.matches(methodEntity)) {
            return true;
        } else if ("lambda".equals(methodEntity.getSubtype())) {
            return true;
        }
        return false;
    }

}
