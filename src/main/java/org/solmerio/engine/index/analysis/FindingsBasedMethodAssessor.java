package org.solmerio.engine.index.analysis;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Assesses the code of elements by the findings of a method metric (e.g. method length): each line of an element
 * gets the color of the most severe finding covering it, lines without findings are green. The assessment of an
 * element counts its lines by color: all lines, or with slocBased only the lines holding code.
 */
public class FindingsBasedMethodAssessor {

	/** Whether only lines holding code are counted. */
	private final boolean slocBased;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public FindingsBasedMethodAssessor(boolean slocBased, ILogger logger) {
		this.slocBased = slocBased;
		this.logger = logger;
	}

	/** Returns the assessment of each element by the findings (keyed by uniform path). */
	public PairList<String, Serializable> computeAssessmentMetricValues(Collection<TokenElementInfo> elements,
			ListMap<String, IndexFinding> findings) {
		PairList<String, Serializable> result = new PairList<>();
		for (TokenElementInfo element : elements) {
			result.add(element.getUniformPath(),
					assess(element, findings.getCollectionOrEmpty(element.getUniformPath())));
		}
		return result;
	}

	/** Returns the assessment of the element by its findings. */
	private Assessment assess(TokenElementInfo element, Collection<IndexFinding> findings) {
		LineOffsetConverter rawLines = new LineOffsetConverter(element.getText());
		Map<Integer, ETrafficLightColor> lineColors = new HashMap<>();
		for (IndexFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation) || finding.getAssessment() == null) {
				logger.debug("Finding without text region or assessment not used for assessment: " + finding);
				continue;
			}
			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			for (int line = location.getRawStartLine(); line <= location.getRawEndLine(); line++) {
				lineColors.merge(line, finding.getAssessment(), ETrafficLightColor::getDominantColor);
			}
		}

		Assessment assessment = new Assessment();
		for (int line : getCountedLines(element, rawLines)) {
			assessment.add(lineColors.getOrDefault(line, ETrafficLightColor.GREEN), 1);
		}
		return assessment;
	}

	/** Returns the (1-based raw) lines that are counted: all, or only those holding code tokens. */
	private Collection<Integer> getCountedLines(TokenElementInfo element, LineOffsetConverter rawLines) {
		TreeSet<Integer> lines = new TreeSet<>();
		if (!slocBased) {
			for (int line = 1; line <= rawLines.getLineCount(); line++) {
				lines.add(line);
			}
			return lines;
		}
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		for (IToken token : element.getTokens()) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass == ETokenClass.COMMENT || tokenClass == ETokenClass.WHITESPACE
					|| tokenClass == ETokenClass.SYNTHETIC) {
				continue;
			}
			int startLine = rawLines.getLine(offsetTransformer.getUnfilteredOffset(token.getOffset()));
			int endLine = rawLines.getLine(offsetTransformer.getUnfilteredOffset(token.getEndOffset()));
			for (int line = startLine; line <= endLine; line++) {
				lines.add(line);
			}
		}
		return lines;
	}
}
