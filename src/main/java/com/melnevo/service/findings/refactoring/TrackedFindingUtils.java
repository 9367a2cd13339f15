package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;

public class TrackedFindingUtils {

	/** Returns the start line of a finding. */
	public static int getStartLine(TrackedFinding finding) {
		// Fails unless the finding's location is a TextRegionLocation. Line-based analysis is
		// impossible for other location kinds.
		TextRegionLocation findingTextRegionLocation = CCSMAssert
				.checkedCast(finding.getLocation(), TextRegionLocation.class);
		return findingTextRegionLocation.getRawStartLine();
	}

	/** Returns the end line of a finding. */
	public static int getEndLine(TrackedFinding finding) {
		TextRegionLocation findingTextRegionLocation = CCSMAssert
				.checkedCast(finding.getLocation(), TextRegionLocation.class);
		return findingTextRegionLocation.getRawEndLine();
	}

	/**
	 * Returns the first control flow graph whose outermost method ShallowEntity
	 * contains a finding.
	 *
	 * @param controlFlowGraphs list of control flow graphs through which is iterated when
	 *                          searching for the corresponding control flow graph to a finding
	 * @param finding           the corresponding TrackedFinding
	 */
	public static ControlFlowGraph getControlFlowGraphOfMethodFromFinding(
			List<ControlFlowGraph> controlFlowGraphs, TrackedFinding finding) throws SolmeRioException {
		
		int findingStartLine = getStartLine(finding);
		int findingEndLine = getEndLine(finding);
		for (ControlFlowGraph controlFlowGraph : controlFlowGraphs) {
			List<ShallowEntity> listOfMethods = ShallowEntityTraversalUtils
					.listEntitiesOfType(controlFlowGraph.getEntities(), EShallowEntityType.METHOD);
			CCSMAssert.isFalse(listOfMethods.isEmpty(), "Expected control flow graph to cover at " +
					"least one ShallowEntity of EShallowEntityType.METHOD");
			ShallowEntity methodEntity = listOfMethods.get(0);
			int methodStartLine = methodEntity.getStartLine();
			int methodEndLine = methodEntity.getEndLine();
			// The method must fully enclose the finding's start and end lines. A finding that
			// crosses method boundaries matches no graph.
			if (methodStartLine <= findingStartLine && methodEndLine >= findingEndLine) {
				return controlFlowGraph;
			}
		}
		// Reached when no graph's first method encloses the finding. The caller turns this into a
		// null response.
		throw new SolmeRioException("Could not find a control flow graph in " + controlFlowGraphs.toString() +
				"that covers finding " + finding.toString());
	}
}
