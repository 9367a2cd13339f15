package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Finds the lines that CTC++ excludes from coverage measurement: the lines between a {@code #pragma CTC SKIP} and the
 * following {@code #pragma CTC ENDSKIP}. It is used as the predicate of a pre-order traversal of the shallow entities
 * (which visits the pragma directives in the order of the code) and selects the entities within skipped regions. A
 * skip region without end reaches to the last line of the visited entities.
 */
public class LineBasedCtcSkipPragmaFilter implements Predicate<ShallowEntity> {

	/** Pattern of the pragma that starts a skipped region. */
	private static final Pattern SKIP_PATTERN = Pattern.compile("#\\s*pragma\\s+CTC\\s+SKIP\\b.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Pattern of the pragma that ends a skipped region. */
	private static final Pattern END_SKIP_PATTERN = Pattern.compile("#\\s*pragma\\s+CTC\\s+ENDSKIP\\b.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The (1-based) lines within closed skip regions. */
	private final Set<Integer> linesInCtcSkip = new HashSet<>();

	/** The line of the pragma that opened the current skip region, or -1 outside of skip regions. */
	private int openSkipLine = -1;

	/** The last line of all visited entities. */
	private int lastLine = 0;

	@Override
	public boolean test(ShallowEntity entity) {
		lastLine = Math.max(lastLine, entity.getEndLine());
		if (entity.getType() == EShallowEntityType.META) {
			String directive = getDirectiveText(entity);
			if (openSkipLine < 0 && SKIP_PATTERN.matcher(directive).matches()) {
				openSkipLine = entity.getStartLine();
				return false;
			}
			if (openSkipLine >= 0 && END_SKIP_PATTERN.matcher(directive).matches()) {
				addLines(openSkipLine, entity.getStartLine());
				openSkipLine = -1;
				return false;
			}
		}
		return openSkipLine >= 0;
	}

	/** Returns the text of the first token of the entity (the whole directive for preprocessor directives). */
	private static String getDirectiveText(ShallowEntity entity) {
		List<IToken> tokens = entity.getAllTokens();
		int startIndex = entity.getStartTokenIndex();
		if (startIndex < 0 || startIndex >= tokens.size()) {
			return "";
		}
		return tokens.get(startIndex).getText().strip();
	}

	/** Adds the lines strictly between the two given lines. */
	private void addLines(int startPragmaLine, int endPragmaLine) {
		for (int line = startPragmaLine + 1; line < endPragmaLine; line++) {
			linesInCtcSkip.add(line);
		}
	}

	/** Returns the lines within skip regions, including those of a skip region left open at the end. */
	public Set<Integer> getLinesInCtcSkip() {
		Set<Integer> result = new HashSet<>(linesInCtcSkip);
		for (int line = openSkipLine + 1; openSkipLine >= 0 && line <= lastLine; line++) {
			result.add(line);
		}
		return result;
	}
}
