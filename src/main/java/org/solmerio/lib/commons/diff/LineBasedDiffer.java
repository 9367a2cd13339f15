package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A differ that compares two texts line by line. */
public class LineBasedDiffer extends DifferBase<String> {

	/** Matches a line with its line break (the last line may have none). */
	private static final Pattern LINE_PATTERN = Pattern.compile("([^\\r\\n]*)(\\r\\n|\\r|\\n|$)");

	/** Whether white space is ignored when comparing lines. */
	private final boolean ignoreWhitespace;

	/**
	 * Constructor.
	 *
	 * @param ignoreWhitespace
	 *            if <code>true</code>, lines that differ only in white space
	 *            count as equal.
	 */
	public LineBasedDiffer(boolean ignoreWhitespace) {
		this.ignoreWhitespace = ignoreWhitespace;
	}

	/** {@inheritDoc} */
	@Override
	protected List<TextChunk> getChunks(String text, boolean isLeft) {
		List<TextChunk> chunks = new ArrayList<>();
		Matcher matcher = LINE_PATTERN.matcher(text);
		int line = 1;
		while (matcher.find()) {
			if (matcher.start() == text.length() && matcher.group(2).isEmpty() && !chunks.isEmpty()) {
				// the empty match after a final line break
				break;
			}
			String content = matcher.group(1);
			if (ignoreWhitespace) {
				content = content.replaceAll("\\s+", "");
			}
			chunks.add(new TextChunk(matcher.start(), matcher.start(1) + matcher.group(1).length(), line, line + 1,
					content));
			line++;
			if (matcher.end() >= text.length()) {
				break;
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
		if (ignoreWhitespace) {
			return "line-based (ignoring whitespace)";
		}
		return "line-based";
	}
}
