// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui;

import java.awt.Color;

/** A color with a variant for dark themes; the stand-in has only the light theme, so it is the regular color. */
public class JBColor extends Color {

	private static final long serialVersionUID = 1L;

	/** Creates the color from its light and dark variants. */
	public JBColor(Color regular, Color dark) {
		super(regular.getRGB(), true);
	}
}
