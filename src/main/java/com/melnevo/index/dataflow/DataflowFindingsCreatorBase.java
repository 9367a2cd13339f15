/*
 * Turns a dataflow analysis result into index findings: subclasses walk the result in
 * createFindingsInGroup and call createFinding for each reported variable at a node. createFinding
 * first asks the false positive filters, then builds a text location from the node's tokens and a
 * message from the subclass. It stores the finding under the element's uniform path in a map held
 * by the creator, and createFindings returns that same map.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class for findings creators, which visit the analysis results and generate findings.
 */
public abstract class DataflowFindingsCreatorBase<ResultT extends DataflowAnalysisResult<?, ?>> implements IDataflowFindingsCreator<ResultT> {

	/** The finding category for data flow analysis findings. */
	public static final String FINDING_CATEGORY = "Dataflow";

	/** The false positive filters. */
	private final List<IFalsePositiveFilter> filters;

	/** Name of the group of the created findings. */
	private final String groupName;

	/**
	 * Owned by the creator and never cleared, so calling createFindings again on the same instance
	 * adds to the earlier findings and returns them.
	 */
	protected final ListMap<String, IndexFinding> findings = new ListMap<>();

	public DataflowFindingsCreatorBase(List<IFalsePositiveFilter> filters, String groupName) {
		this.filters = filters;
		this.groupName = groupName;
	}

	@Override
	public ListMap<String, IndexFinding> createFindings(
			TokenElementInfo element, ResultT result, List<ShallowEntity> entities,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter)
			throws SolmeRioException {

		// Subclasses fill findings as a side effect here; the returned value is just the
		// accumulated map.
		createFindingsInGroup(element, result, entities, offsetTransformer, rawLineOffsetConverter);

		return findings;
	}

	protected abstract void createFindingsInGroup(
			TokenElementInfo element, ResultT result, List<ShallowEntity> entities,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter)
			throws SolmeRioException;

	/** Creates a finding for the specified token of an element. */
	protected void createFinding(
			TokenElementInfo element, ControlFlowGraph cfg, ControlFlowNode node, String variable, List<ShallowEntity> entities,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter)
			throws SolmeRioException {

		// Filtering happens before any location or message is built, so a filtered variable
		// triggers no further work.
		if (isFilteredFinding(variable, node, cfg, entities, element, filters)) {
			return;
		}

		List<IToken> tokens = node.getTokens();
		// The location spans all of the node's tokens and is mapped back through offsetTransformer
		// and the raw line converter, which the analysis built from the element's filter deletions
		// and text.
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(tokens, element, offsetTransformer, rawLineOffsetConverter);
		IndexFinding finding = new IndexFinding(
				groupName, FINDING_CATEGORY, getMessage(variable, node, element.getLanguage()), location);
		// Findings are grouped by the element's uniform path and carry the group name given at
		// construction.
		findings.add(element.getUniformPath(), finding);
	}

	/** Returns true only if the given combination of variable and node has to be filtered. */
	public static boolean isFilteredFinding(
			String variable, ControlFlowNode node, ControlFlowGraph cfg, List<ShallowEntity> entities,
			TokenElementInfo element, List<IFalsePositiveFilter> filters) throws SolmeRioException {

		// Filters are asked in list order, and the first one answering true ends the search; an
		// empty list filters nothing, and an exception from a filter reaches the caller.
		for (IFalsePositiveFilter falsePositiveFilter : filters) {
			if (falsePositiveFilter.isFiltered(variable, node, cfg, entities, element)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the finding message. */
	protected abstract String getMessage(String variable, ControlFlowNode node, ELanguage language);

	/**
	 * Returns the same live map that createFindings fills.
	 */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}
}
