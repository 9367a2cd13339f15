package org.solmerio.engine.commons.findings.location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffAlgorithm.SupportedAlgorithm;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.Sequence;
import org.eclipse.jgit.diff.SequenceComparator;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Maps locations in an original text to an adjusted version of the text, e.g.
 * a reformatted (pretty printed) or slightly changed version.
 * <p>
 * Both texts are split into words (runs of non-whitespace characters) and the
 * word sequences are diffed. A line of the original text corresponds to the
 * lines of the adjusted text that hold its unchanged words; so lines survive
 * changes of indentation, lines being split or joined, and edits elsewhere.
 */
public class LocationAdjuster implements ILineAdjuster {

	/** Pattern of the words of a text. */
	private static final Pattern WORD_PATTERN = Pattern.compile("\\S+");

	/** Pattern of the line breaks of a text. */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\r|\n");

	/** The number of lines of the original text. */
	private final int originalLineCount;

	/**
	 * For each line of the original text (index 0 for line 1), the first and last
	 * line of the adjusted text holding its unchanged words, or {@code null} if
	 * none of its words is unchanged.
	 */
	private final int[][] adjustedLineRanges;

	/** The line offsets of the adjusted text, used to give adjusted locations their offsets. */
	private final LineOffsetConverter adjustedLineOffsets;

	/** The length of the adjusted text. */
	private final int adjustedTextLength;

	/** The words of the original text. */
	private final WordSequence originalWordSequence;

	/** The words of the adjusted text. */
	private final WordSequence adjustedWordSequence;

	/** For each word of the original text, the index of the unchanged adjusted word it matches, or -1. */
	private final int[] matchedAdjustedWords;

	/** Constructor. */
	public LocationAdjuster(String originalText, String adjustedText) {
		originalLineCount = LINE_BREAK_PATTERN.split(originalText, -1).length;
		adjustedLineRanges = new int[originalLineCount][];
		adjustedLineOffsets = new LineOffsetConverter(adjustedText);
		adjustedTextLength = adjustedText.length();

		WordSequence originalWords = new WordSequence(originalText);
		WordSequence adjustedWords = new WordSequence(adjustedText);
		originalWordSequence = originalWords;
		adjustedWordSequence = adjustedWords;
		matchedAdjustedWords = new int[originalWords.size()];
		Arrays.fill(matchedAdjustedWords, -1);
		EditList edits = DiffAlgorithm.getAlgorithm(SupportedAlgorithm.HISTOGRAM).diff(WordComparator.INSTANCE,
				originalWords, adjustedWords);

		// Words between the edits are unchanged and aligned one to one.
		int originalIndex = 0;
		int adjustedIndex = 0;
		for (Edit edit : edits) {
			mapUnchangedWords(originalWords, originalIndex, edit.getBeginA(), adjustedWords, adjustedIndex);
			originalIndex = edit.getEndA();
			adjustedIndex = edit.getEndB();
		}
		mapUnchangedWords(originalWords, originalIndex, originalWords.size(), adjustedWords, adjustedIndex);
	}

	/**
	 * Records the lines of the unchanged words from {@code originalStart}
	 * (inclusive) to {@code originalEnd} (exclusive), which match the adjusted
	 * words starting at {@code adjustedStart}.
	 */
	private void mapUnchangedWords(WordSequence originalWords, int originalStart, int originalEnd,
			WordSequence adjustedWords, int adjustedStart) {
		for (int i = originalStart; i < originalEnd; i++) {
			int originalLine = originalWords.lines.get(i);
			int adjustedLine = adjustedWords.lines.get(adjustedStart + i - originalStart);
			matchedAdjustedWords[i] = adjustedStart + i - originalStart;
			int[] range = adjustedLineRanges[originalLine - 1];
			if (range == null) {
				adjustedLineRanges[originalLine - 1] = new int[] { adjustedLine, adjustedLine };
			} else {
				range[0] = Math.min(range[0], adjustedLine);
				range[1] = Math.max(range[1], adjustedLine);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable SimpleRegion adjustLine(int line, Set<Integer> invalidLines) {
		if (line < 1 || line > originalLineCount) {
			invalidLines.add(line);
			return null;
		}
		int[] range = adjustedLineRanges[line - 1];
		if (range == null) {
			return null;
		}
		return new SimpleRegion(range[0], range[1]);
	}

	/**
	 * Maps the characters between the given (inclusive) offsets of the original text to the
	 * adjusted text: the result spans the matching characters of the unchanged words in that range.
	 * Returns <code>null</code> if none of these words is unchanged.
	 */
	public @Nullable Region getAdjustedRegion(int startOffset, int endOffset) {
		int adjustedStart = Integer.MAX_VALUE;
		int adjustedEnd = -1;
		for (int i = 0; i < originalWordSequence.size(); i++) {
			int wordStart = originalWordSequence.starts.get(i);
			int wordEnd = wordStart + originalWordSequence.words.get(i).length() - 1;
			int adjustedWord = matchedAdjustedWords[i];
			if (wordEnd < startOffset || wordStart > endOffset || adjustedWord < 0) {
				continue;
			}
			// Unchanged words have the same text, so offsets within a word carry over.
			int adjustedWordStart = adjustedWordSequence.starts.get(adjustedWord);
			adjustedStart = Math.min(adjustedStart, adjustedWordStart + Math.max(0, startOffset - wordStart));
			adjustedEnd = Math.max(adjustedEnd, adjustedWordStart + Math.min(wordEnd, endOffset) - wordStart);
		}
		if (adjustedEnd < 0) {
			return null;
		}
		return new Region(adjustedStart, adjustedEnd);
	}

	/** {@inheritDoc} */
	@Override
	public int getOriginalLineCount() {
		return originalLineCount;
	}

	/** The words of a text with the (1-based) lines they are in. */
	private static class WordSequence extends Sequence {

		/** The words. */
		private final List<String> words = new ArrayList<>();

		/** The line of each word. */
		private final List<Integer> lines = new ArrayList<>();

		/** The start offset of each word. */
		private final List<Integer> starts = new ArrayList<>();

		/** Splits the given text into words. */
		private WordSequence(String text) {
			Matcher lineBreaks = LINE_BREAK_PATTERN.matcher(text);
			int line = 1;
			int lineEnd = lineBreaks.find() ? lineBreaks.start() : text.length();
			Matcher wordMatcher = WORD_PATTERN.matcher(text);
			while (wordMatcher.find()) {
				while (wordMatcher.start() > lineEnd) {
					line++;
					lineEnd = lineBreaks.find() ? lineBreaks.start() : text.length();
				}
				words.add(wordMatcher.group());
				starts.add(wordMatcher.start());
				lines.add(line);
			}
		}

		/** {@inheritDoc} */
		@Override
		public int size() {
			return words.size();
		}
	}

	/** Compares words of {@link WordSequence}s by their text. */
	private static class WordComparator extends SequenceComparator<WordSequence> {

		/** The instance. */
		private static final WordComparator INSTANCE = new WordComparator();

		/** {@inheritDoc} */
		@Override
		public boolean equals(WordSequence a, int ai, WordSequence b, int bi) {
			return a.words.get(ai).equals(b.words.get(bi));
		}

		/** {@inheritDoc} */
		@Override
		public int hash(WordSequence sequence, int index) {
			return sequence.words.get(index).hashCode();
		}
	}

	/**
	 * Maps the region to the adjusted text: it spans from the first adjusted line of its start
	 * line to the last adjusted line of its end line (start of the first to end of the last line).
	 * Returns <code>null</code> if the start or end line cannot be mapped.
	 */
	public @Nullable TextRegionLocation adjustLocation(TextRegionLocation location) {
		Set<Integer> invalidLines = new HashSet<>();
		SimpleRegion startLines = adjustLine(location.getRawStartLine(), invalidLines);
		SimpleRegion endLines = adjustLine(location.getRawEndLine(), invalidLines);
		if (startLines == null || endLines == null) {
			return null;
		}
		int startLine = startLines.getStart();
		int endLine = Math.max(startLine, endLines.getEnd());
		int startOffset = adjustedLineOffsets.getOffset(startLine);
		int endOffset = adjustedTextLength - 1;
		if (endLine < adjustedLineOffsets.getLineCount()) {
			// the last character before the next line's start (the line break)
			endOffset = adjustedLineOffsets.getOffset(endLine + 1) - 1;
		}
		endOffset = Math.max(startOffset, endOffset);
		return new TextRegionLocation(location.getLocation(), location.getUniformPath(), startOffset, endOffset,
				startLine, endLine);
	}

	/**
	 * Maps the location to the adjusted text: text regions are mapped as by
	 * {@link #adjustLocation(TextRegionLocation)}; other locations (e.g. whole files) do not depend
	 * on the text and are returned unchanged. Returns <code>null</code> if a region cannot be mapped.
	 */
	public @Nullable ElementLocation adjustLocation(ElementLocation location) {
		if (location instanceof TextRegionLocation) {
			return adjustLocation((TextRegionLocation) location);
		}
		return location;
	}
}
