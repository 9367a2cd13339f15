// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.wm;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import com.intellij.openapi.project.Project;

/** Knows the windows. */
public class WindowManager {

	private static final WindowManager INSTANCE = new WindowManager();

	/** The window manager. */
	public static WindowManager getInstance() {
		return INSTANCE;
	}

	/** A parent for dialogs: the active window, or null; the stand-in has no project frames. */
	public Window suggestParentWindow(Project project) {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}
}
