// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;

/** A text editor. */
public interface Editor {

	/** The document. */
	Document getDocument();

	/** The highlighters of the editor. */
	MarkupModel getMarkupModel();

	/** What the editor is used for. */
	EditorKind getEditorKind();
}
