package com.melnevo.index.dataflow;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Creates the findings of a data flow analysis from its result. */
public interface IDataflowFindingsCreator<ResultT> {

	/**
	 * Creates the findings (by uniform path) for the result of the analysis of the element. The offset
	 * transformer maps token offsets to offsets in the raw text, whose lines the converter gives.
	 */
	ListMap<String, IndexFinding> createFindings(TokenElementInfo element, ResultT result, List<ShallowEntity> entities,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter)
			throws SolmeRioException;

	/** Returns a findings creator for analyses that report no findings. */
	static <ResultT> IDataflowFindingsCreator<ResultT> createNoOpFindingCreator() {
		return (element, result, entities, offsetTransformer, rawLineOffsetConverter) -> new ListMap<>();
	}
}
