// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.editor;

import java.util.ArrayList;
import java.util.List;

/** The text of an editor, with line offsets. */
public class Document {

	private final String text;

	private final int[] lineStartOffsets;

	/** Creates a document with the text. */
	public Document(String text) {
		this.text = text;
		List<Integer> starts = new ArrayList<>();
		starts.add(0);
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				starts.add(i + 1);
			}
		}
		this.lineStartOffsets = starts.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The number of lines. */
	public int getLineCount() {
		return lineStartOffsets.length;
	}

	/** The length of the text. */
	public int getTextLength() {
		return text.length();
	}

	/** The offset at which the 0-based line starts. */
	public int getLineStartOffset(int line) {
		return lineStartOffsets[line];
	}
}
