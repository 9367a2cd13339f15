package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A differ that compares only an explicit line region of each text, line by
 * line, e.g. the two fragments of a clone. The regions are given as
 * {@code leftStart-leftEnd:rightStart-rightEnd} (1-based lines, end inclusive),
 * e.g. {@code 45-67:22-43}.
 */
public class RegionDiffer extends DifferBase<String> {

	/** Pattern of the region description. */
	private static final Pattern REGION_PATTERN = Pattern.compile("\\s*(\\d+)-(\\d+):(\\d+)-(\\d+)\\s*");

	/** The line differ that cuts texts into lines. */
	private final LineBasedDiffer lineDiffer = new LineBasedDiffer(false);

	/** First line of the left region. */
	private final int leftStartLine;

	/** Last line of the left region. */
	private final int leftEndLine;

	/** First line of the right region. */
	private final int rightStartLine;

	/** Last line of the right region. */
	private final int rightEndLine;

	/**
	 * Constructor.
	 *
	 * @param region
	 *            the regions in the form {@code leftStart-leftEnd:rightStart-rightEnd}
	 * @throws IllegalArgumentException
	 *             if the region does not have this form
	 */
	public RegionDiffer(String region) {
		Matcher matcher = REGION_PATTERN.matcher(region);
		if (!matcher.matches()) {
			throw new IllegalArgumentException(
					"Region must have the form leftStart-leftEnd:rightStart-rightEnd, but was: " + region);
		}
		leftStartLine = Integer.parseInt(matcher.group(1));
		leftEndLine = Integer.parseInt(matcher.group(2));
		rightStartLine = Integer.parseInt(matcher.group(3));
		rightEndLine = Integer.parseInt(matcher.group(4));
	}

	/** {@inheritDoc} */
	@Override
	protected List<TextChunk> getChunks(String text, boolean isLeft) {
		int startLine = rightStartLine;
		int endLine = rightEndLine;
		if (isLeft) {
			startLine = leftStartLine;
			endLine = leftEndLine;
		}
		List<TextChunk> chunks = new ArrayList<>();
		for (TextChunk line : lineDiffer.getChunks(text, isLeft)) {
			if (line.getStartLine() >= startLine && line.getStartLine() <= endLine) {
				chunks.add(line);
			}
		}
		return chunks;
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementText(String text) {
		return text;
	}

	/** {@inheritDoc} */
	@Override
	protected String getDiffName() {
		return "region-based";
	}
}
