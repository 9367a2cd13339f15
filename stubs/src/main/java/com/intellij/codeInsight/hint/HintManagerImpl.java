// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.codeInsight.hint;

import java.awt.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.intellij.openapi.editor.Editor;
import com.intellij.ui.HintHint;
import com.intellij.ui.LightweightHint;

/** Keeps the hints shown with their hide flags; the stand-in editor has no layer to paint them on. */
public class HintManagerImpl {

	/** Hide the hint when another hint is shown. */
	private static final int HIDE_BY_OTHER_HINT = 0x04;

	private static final HintManagerImpl INSTANCE = new HintManagerImpl();

	private final List<ShownHint> shownHints = new CopyOnWriteArrayList<>();

	private record ShownHint(LightweightHint hint, int flags) {
	}

	/** The hint manager. */
	public static HintManagerImpl getInstance() {
		return INSTANCE;
	}

	/** The hint manager. */
	public static HintManagerImpl getInstanceImpl() {
		return INSTANCE;
	}

	/** Shows the hint in the editor at the point; the flags tell when it hides. */
	public void showEditorHint(LightweightHint hint, Editor editor, Point point, int flags, int timeout,
			boolean reviveOnEditorChange, HintHint hintInfo) {
		// Only records the hint and its flags; unlike the platform, nothing is displayed and the
		// timeout is ignored.
		shownHints.add(new ShownHint(hint, flags));
	}

	/** Whether a shown hint hides when another hint is shown. */
	public boolean hasShownHintsThatWillHideByOtherHint(boolean onlyOne) {
		return shownHints.stream().anyMatch(shown -> (shown.flags() & HIDE_BY_OTHER_HINT) != 0);
	}

	/** Hides the shown hints having any of the mask's flags, only the latest one if asked. */
	public void hideHints(int mask, boolean onlyOne, boolean editorChanged) {
		for (int i = shownHints.size() - 1; i >= 0; i--) {
			ShownHint shown = shownHints.get(i);
			if ((shown.flags() & mask) != 0) {
				shownHints.remove(i);
				if (onlyOne) {
					return;
				}
			}
		}
	}
}
