// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util.ui;

import java.awt.Dimension;

/** UI scaling helpers; the stand-in does not scale. */
public final class JBUI {

	private JBUI() {
	}

	/** A dimension of the size. */
	public static Dimension size(int width, int height) {
		// Returned unscaled here; the platform's JBUI scales sizes by the IDE's UI scale.
		return new Dimension(width, height);
	}
}
