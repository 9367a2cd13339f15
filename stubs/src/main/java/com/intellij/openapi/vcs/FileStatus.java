// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vcs;

import java.awt.Color;

import com.intellij.ui.JBColor;

/** The change status of a file, with the color it is shown in. */
public final class FileStatus {

	/** Added. */
	public static final FileStatus ADDED = new FileStatus(new JBColor(new Color(0x0A7700), new Color(0x629755)));

	/** Modified. */
	public static final FileStatus MODIFIED = new FileStatus(new JBColor(new Color(0x0032A0), new Color(0x6897BB)));

	/** Deleted. */
	public static final FileStatus DELETED = new FileStatus(new JBColor(new Color(0x969696), new Color(0x6C6C6C)));

	private final Color color;

	private FileStatus(Color color) {
		this.color = color;
	}

	/** The color. */
	public Color getColor() {
		return color;
	}
}
