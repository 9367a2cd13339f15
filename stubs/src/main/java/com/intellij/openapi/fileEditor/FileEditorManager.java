// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.fileEditor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** The files open in editors of a project; each opened file gets an in-memory editor over its text. */
public class FileEditorManager {

	private final Project project;

	private final Map<VirtualFile, EditorEx> openEditors = new ConcurrentHashMap<>();

	private volatile EditorEx selectedEditor;

	private volatile int selectedLine;

	private FileEditorManager(Project project) {
		this.project = project;
	}

	/** The manager of the project. */
	public static FileEditorManager getInstance(Project project) {
		return project.computeComponentIfAbsent(FileEditorManager.class, () -> new FileEditorManager(project));
	}

	/** Whether the file is open. */
	public boolean isFileOpen(VirtualFile file) {
		return openEditors.containsKey(file);
	}

	/** The selected editor, or null if no file is open. */
	public Editor getSelectedTextEditor() {
		return selectedEditor;
	}

	/** Opens the descriptor's file (if not yet open), selects its editor and returns it. */
	public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
		VirtualFile file = descriptor.getFile();
		EditorEx editor = openEditors.get(file);
		if (editor == null) {
			try {
				// Decodes as UTF-8 whatever the file's charset, unlike the platform, which uses
				// the file's own encoding.
				editor = new TextEditor(file, new Document(new String(file.contentsToByteArray(), StandardCharsets.UTF_8)));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			openEditors.put(file, editor);
			// The topic goes to the parent bus as in the platform, where the plug-in subscribes.
			ApplicationManager.getApplication().getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
					.fileOpened(this, file);
		}
		selectedEditor = editor;
		selectedLine = descriptor.getLine();
		return editor;
	}

	/** The 0-based line the selected editor was last opened at (the stand-in editor has no caret; for the host). */
	public int getSelectedLine() {
		return selectedLine;
	}

	private static final class TextEditor implements EditorEx {

		private final VirtualFile file;

		private final Document document;

		private final MarkupModel markupModel = new MarkupModel();

		private final JComponent gutter = new JPanel();

		private TextEditor(VirtualFile file, Document document) {
			this.file = file;
			this.document = document;
		}

		@Override
		public Document getDocument() {
			return document;
		}

		@Override
		public MarkupModel getMarkupModel() {
			return markupModel;
		}

		@Override
		public EditorKind getEditorKind() {
			return EditorKind.MAIN_EDITOR;
		}

		@Override
		public JComponent getGutterComponentEx() {
			return gutter;
		}

		@Override
		public VirtualFile getVirtualFile() {
			return file;
		}
	}
}
