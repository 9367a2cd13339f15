package com.melnevo.index.report.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class for finding report parsers whose reports give regions as (1-based) lines and columns.
 * The regions are converted to character offsets in the file content known to Melnevo.
 */
public abstract class OffsetConvertingFindingReportParserBase extends FindingCollectingReportParserBase {

	/** Line offset converters of the files seen so far, by uniform path. */
	private final Map<String, Optional<FileContent>> fileContents = new HashMap<>();

	/** Forgets the file contents read for the previous report. */
	@Override
	protected void resetState() {
		fileContents.clear();
	}

	/**
	 * Creates a location for the region, given by 1-based start line and column and end line and
	 * end column (the column after the region's last character). Empty if the file is unknown or
	 * the region lies outside of its content.
	 */
	protected Optional<TextRegionLocation> createTextRegionLocation(String uniformPath, int startLine, int startColumn,
			int endLine, int endColumn) throws StorageException {
		Optional<FileContent> content = fileContents.get(uniformPath);
		if (content == null) {
			TokenElementInfo element = tokenElementIndex.getValue(uniformPath);
			if (element == null) {
				content = Optional.empty();
			} else {
				content = Optional.of(new FileContent(element.getText()));
			}
			fileContents.put(uniformPath, content);
		}
		if (!content.isPresent()) {
			return Optional.empty();
		}
		FileContent file = content.get();
		int lineCount = file.converter.getLineCount();
		if (startLine < 1 || endLine < startLine || endLine > lineCount) {
			return Optional.empty();
		}
		int startOffset = file.converter.getOffset(startLine) + Math.max(0, startColumn - 1);
		int endOffset = file.converter.getOffset(endLine) + Math.max(0, endColumn - 1) - 1;
		// keep the offsets within the text and the region non-empty
		int maxOffset = Math.max(0, file.length - 1);
		startOffset = Math.min(startOffset, maxOffset);
		endOffset = Math.max(startOffset, Math.min(endOffset, maxOffset));
		return Optional.of(new TextRegionLocation(uniformPath, uniformPath, startOffset, endOffset, startLine,
				endLine));
	}

	/** The length and line offsets of a file's content. */
	private static final class FileContent {

		/** The line offset converter of the content. */
		private final LineOffsetConverter converter;

		/** The length of the content. */
		private final int length;

		/** Constructor. */
		private FileContent(String text) {
			converter = new LineOffsetConverter(text);
			length = text.length();
		}
	}
}
