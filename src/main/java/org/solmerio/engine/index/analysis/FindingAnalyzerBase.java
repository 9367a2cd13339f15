package org.solmerio.engine.index.analysis;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class of the analyses that inspect token elements one by one and create findings of one finding
 * group, collected by uniform path.
 */
public abstract class FindingAnalyzerBase {

	/** The category of the findings. */
	private final String findingCategory;

	/** The group of the findings. */
	private final String findingGroup;

	/** The findings created, by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor. */
	protected FindingAnalyzerBase(String findingCategory, String findingGroup) {
		this.findingCategory = findingCategory;
		this.findingGroup = findingGroup;
	}

	/** Analyzes the elements. */
	public void performAnalysis(Collection<TokenElementInfo> elements) throws SolmeRioException {
		for (TokenElementInfo element : elements) {
			analyzeElement(element);
		}
	}

	/** Analyzes one element, adding its findings. */
	protected abstract void analyzeElement(TokenElementInfo element) throws SolmeRioException;

	/** Returns the findings created, by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	/**
	 * Adds a finding for the region from the first to the last token (tokens of the filtered text of the
	 * element).
	 */
	protected void addFinding(TokenElementInfo element, IToken first, IToken last, String message) {
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(first.getOffset());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(last.getEndOffset());
		addFinding(element, new TextRegionLocation(element.getUniformPath(), element.getUniformPath(),
				rawStartOffset, rawEndOffset, lineOffsetConverter.getLine(rawStartOffset),
				lineOffsetConverter.getLine(rawEndOffset)), message);
	}

	/** Adds a finding at the location. */
	protected void addFinding(TokenElementInfo element, ElementLocation location, String message) {
		findings.add(element.getUniformPath(), new IndexFinding(findingGroup, findingCategory, message, location));
	}
}
