// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.editor.ex;

import javax.swing.JComponent;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;

/** A text editor with its gutter. */
public interface EditorEx extends Editor {

	/** The gutter component. */
	JComponent getGutterComponentEx();

	/** The file shown in the editor. */
	VirtualFile getVirtualFile();
}
