// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.awt.Color;

/** Style and color of a text fragment. */
public final class SimpleTextAttributes {

	/** Plain. */
	public static final int STYLE_PLAIN = 0;

	/** Bold. */
	public static final int STYLE_BOLD = 1;

	/** Struck out. */
	public static final int STYLE_STRIKEOUT = 4;

	/** Waved underline (the stand-in underlines straight). */
	public static final int STYLE_WAVED = 8;

	/** Regular text. */
	public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);

	/** Grey text. */
	public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);

	/** Greyed-out text. */
	public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN,
			Color.LIGHT_GRAY);

	private final int style;

	private final Color fgColor;

	/** Creates the attributes; a null color keeps the component's color. */
	public SimpleTextAttributes(int style, Color fgColor) {
		this.style = style;
		this.fgColor = fgColor;
	}

	/** Creates the attributes; the stand-in draws the wave in the text color, so waveColor is not kept. */
	public SimpleTextAttributes(int style, Color fgColor, Color waveColor) {
		this(style, fgColor);
	}

	/** Combines the styles; the color of the second wins where set. */
	public static SimpleTextAttributes merge(SimpleTextAttributes weak, SimpleTextAttributes strong) {
		return new SimpleTextAttributes(weak.style | strong.style,
				strong.fgColor != null ? strong.fgColor : weak.fgColor);
	}

	/** The style flags. */
	public int getStyle() {
		return style;
	}

	/** The text color, or null. */
	public Color getFgColor() {
		return fgColor;
	}
}
