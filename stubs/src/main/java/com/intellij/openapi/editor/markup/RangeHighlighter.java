// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.editor.markup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.openapi.util.Key;

/** A highlighted range of a document with user data and an optional line marker renderer. */
public class RangeHighlighter {

	/**
	 * Fixed at creation; in the platform, highlighter offsets follow document edits.
	 */
	private final int startOffset;

	private final int endOffset;

	private final int layer;

	private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();

	private volatile ActiveGutterRenderer lineMarkerRenderer;

	/* package */ RangeHighlighter(int startOffset, int endOffset, int layer) {
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.layer = layer;
	}

	/** The start offset. */
	public int getStartOffset() {
		return startOffset;
	}

	/** The end offset. */
	public int getEndOffset() {
		return endOffset;
	}

	/** The layer. */
	public int getLayer() {
		return layer;
	}

	/** The user data for the key, or null. */
	@SuppressWarnings("unchecked")
	public <T> T getUserData(Key<T> key) {
		return (T) userData.get(key);
	}

	/** Sets the user data for the key; null removes it. */
	public <T> void putUserData(Key<T> key, T value) {
		if (value == null) {
			userData.remove(key);
		} else {
			userData.put(key, value);
		}
	}

	/** The line marker renderer, or null. */
	public ActiveGutterRenderer getLineMarkerRenderer() {
		return lineMarkerRenderer;
	}

	/** Sets the line marker renderer. */
	public void setLineMarkerRenderer(ActiveGutterRenderer renderer) {
		this.lineMarkerRenderer = renderer;
	}
}
