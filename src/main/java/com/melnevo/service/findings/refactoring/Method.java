/*
 * Wraps a method's shallow entity together with its control flow graph and the surrounding
 * classes' attribute names. Nesting depth, nesting area and a token-to-node lookup are computed
 * once at construction, so later calls only read them.
 */
package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/** Represents a method of the program. */
public class Method {

    private final ShallowEntity entity;
    private final List<String> globalVariables;
    private final ControlFlowGraph controlFlowGraph;
    /**
     * Filled once by fillTokenNodeMap; getTokenNodeMap returns this same map.
     */
    private Map<IToken, ControlFlowNode> tokenNodeMap;
    private int nestingDepth;
    private int nestingArea;

    public Method(ShallowEntity entity,
                  List<String> globalVariables, ControlFlowGraph controlFlowGraph) {
        this.entity = entity;
        this.globalVariables = globalVariables;
        this.controlFlowGraph = controlFlowGraph;

        determineNestingDepthAndArea();
        fillTokenNodeMap();
    }

    private void determineNestingDepthAndArea() {
        nestingDepth = ShallowParsingUtils.getNestingDepth(entity.getChildrenOfType(EShallowEntityType.STATEMENT));
        nestingArea = ShallowParsingUtils.getNestingArea(entity.getChildrenOfType(EShallowEntityType.STATEMENT));
    }

    /**
     * Walks every node depth-first from the graph root and maps each of its tokens to that node; a
     * token present in several nodes ends up mapped to the last one visited.
     */
    private void fillTokenNodeMap() {
        tokenNodeMap = new HashMap<>();
        ControlFlowNode mainControlFlowNode = controlFlowGraph.getRoot();
        List<ControlFlowNode> nodes = VisitorUtils.listAllDepthFirst(mainControlFlowNode, ControlFlowNode.WALKER);
        for (ControlFlowNode node : nodes) {
            for (IToken token : node.getTokens()) {
                tokenNodeMap.put(token, node);
            }
        }
    }

    public ShallowEntity getEntity() {
        return entity;
    }

    protected List<String> getGlobalVariables() {
        return globalVariables;
    }

    public int getLength() {
        // Counts the entities that getAllEntities collects from the method's children, not source
        // lines; the service uses a tenth of this value to size its suggestion list.
        return ShallowEntityTraversalUtils.getAllEntities(entity.getChildren()).size();
    }

    public int getNumberOfInputParameters() {
        // Counts the definitions recorded in the read/write info of the graph's root node.
        return controlFlowGraph.getRoot().getReadWriteInfo().getDefinitions().size();
    }

    public int getNestingArea() {
        return nestingArea;
    }

    public int getNestingDepth() {
        return nestingDepth;
    }

    public Map<IToken, ControlFlowNode> getTokenNodeMap() {
        return tokenNodeMap;
    }
}
