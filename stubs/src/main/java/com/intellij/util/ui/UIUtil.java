// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.util.ui;

import java.awt.event.ActionListener;

import javax.swing.Timer;

/** UI helpers. */
public final class UIUtil {

	private UIUtil() {
	}

	/** A repeating Swing timer; the name serves the platform's diagnostics only and is not kept. */
	public static Timer createNamedTimer(String name, int delay, ActionListener listener) {
		return new Timer(delay, listener);
	}
}
