/*
 * Listens to the findings cache and, when findings for a file arrive, redraws the gutter marks of
 * the selected editor if that editor shows the file. initComponent registers the listener with the
 * cache and disposeComponent removes it again. onUpdateFindings moves to the UI thread, maps the
 * findings to zero-based lines, and updateHighlighting replaces the marks it made earlier with one
 * highlighter per line, each drawn by a FindingGutterRenderer. Only the selected text editor is
 * updated, so other editors open on the same file keep their old marks.
 */
package com.melnevo.ide.intellij.highlighting;

import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingsCacheService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.util.components.DefaultProjectComponent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.ListMap;
import org.jetbrains.annotations.NotNull;

/**
 * Triggers the actual rendering of the provided {@link Finding}'s
 */
public class FindingRenderer implements DefaultProjectComponent, IFindingsListener {

	/**
	 * Tags the highlighters made here so that updateHighlighting removes only those and leaves
	 * other highlighters in the markup model untouched.
	 */
	private static final Key<Boolean> MELNEVO_FINDING_HIGHLIGHTER = Key.create(FindingRenderer.class.getName());

	private final Project project;

	private final IServiceRegistry serviceRegistry;
	private final IFindingsCacheService findingsCacheService;

	public FindingRenderer(@NotNull Project project) {
		this.project = project;

		this.serviceRegistry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		this.findingsCacheService = serviceRegistry.getService(IFindingsCacheService.class);
	}

	@Override
	public void initComponent() {
		findingsCacheService.addFindingsListener(this);
	}

	@Override
	public void disposeComponent() {
		findingsCacheService.removeFindingsListener(this);
	}

	/**
	 * Converts one-based line ranges to zero-based keys and files the finding under every covered
	 * line. For first 3 and last 5 the keys are 2, 3 and 4. A first line of 0 stays 0, a last line
	 * of 0 marks only the start line, and a last line before the first adds nothing.
	 */
	private ListMap<Integer, Finding> populateFindingsMap(List<Finding> findings) {
		ListMap<Integer, Finding> findingListMap = new ListMap<>();

		for (Finding finding : findings) {

			int start = finding.getFirstLine();
			int end = finding.getLastLine();

			if (start != 0) {
				start -= 1;
			}

			if (end == 0) {
				findingListMap.add(start, finding);
			} else {
				end -= 1;
				while (start <= end) {
					findingListMap.add(start, finding);
					start += 1;
				}
			}
		}

		return findingListMap;
	}

	/**
	 * Only main and untyped editors get marks; other editor kinds, such as diff or console
	 * editors, are skipped.
	 */
	private boolean isSourceCodeEditor(EditorEx editor) {
		EditorKind editorKind = editor.getEditorKind();
		return EditorKind.MAIN_EDITOR.equals(editorKind) || EditorKind.UNTYPED.equals(editorKind);
	}

	private void markEditor(EditorEx editor, ListMap<Integer, Finding> findingListMap) {
		if (!isSourceCodeEditor(editor)) {
			return;
		}

		updateHighlighting(editor, findingListMap);

		// Hides open hints when the mouse leaves the gutter, so the findings tooltip does not stay
		// visible after the pointer has moved off the mark.
		editor.getGutterComponentEx().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				if (HintManagerImpl.getInstance().hasShownHintsThatWillHideByOtherHint(false)) {
					// We close all hints, such that the tooltip is hidden when the mouse is no longer hovering over the gutter mark.
					HintManagerImpl.getInstance().hideHints(58, true, true);
				}
			}
		});

	}

	private void updateHighlighting(EditorEx editor, ListMap<Integer, Finding> findingListMap) {
		MarkupModel model = editor.getMarkupModel();

		// Clean up all existing highlights that were applied by Melnevo
		Arrays.stream(model.getAllHighlighters())
				.filter(rangeHighlighter -> rangeHighlighter.getUserData(MELNEVO_FINDING_HIGHLIGHTER) == Boolean.TRUE)
				.forEach(model::removeHighlighter);

		// With no findings, clearing the old marks above is the whole update.
		if (findingListMap == null || findingListMap.size() == 0) {
			// We removed the existing highlights already
			return;
		}

		// Number of lines of the current document version
		int numberOfLines = editor.getDocument().getLineCount();

		// Lines which have to be highlighted; lines beyond the end of the current document are skipped.
		Stream<Integer> lineNumbers = findingListMap.getKeys().stream().filter(i -> i < numberOfLines);
		// Used to clamp highlighter ranges to the document end.
		int documentEndOffset = editor.getDocument().getTextLength();

		lineNumbers.forEach(lineNumber -> {
			int startOffset = editor.getDocument().getLineStartOffset(lineNumber);
			// A one-character range at the line start is enough, because LINES_IN_RANGE widens it
			// to the whole line. On an empty last line the start already equals the text length,
			// so the end is clamped and the range becomes empty.
			int endOffset = startOffset + 1;
			if (endOffset > documentEndOffset) {
				endOffset = documentEndOffset;
			}
			renderCodeLineMarkings(editor, findingListMap, model, lineNumber, startOffset, endOffset);
		});
	}

	private void renderCodeLineMarkings(EditorEx editor, ListMap<Integer, Finding> findingListMap,
										MarkupModel model, int linenumber, int startOffset, int endOffset) {
		// The highlighter has no text attributes, so only its gutter renderer is visible.
		RangeHighlighter highlighter = model.addRangeHighlighter(
				startOffset,
				endOffset,
				1,
				null,
				HighlighterTargetArea.LINES_IN_RANGE);

		// The tag is set before the layer check, so the highlighter is still removed on the next
		// update even when it gets no renderer.
		highlighter.putUserData(MELNEVO_FINDING_HIGHLIGHTER, Boolean.TRUE);

		if (highlighter.getLayer() == -1) {
			return;
		}
		// The renderer receives every finding filed under this line, which decides whether it
		// draws a single or a double stripe.
		highlighter.setLineMarkerRenderer(
				new FindingGutterRenderer(editor, findingListMap.getCollection(linenumber)));
	}

	@Override
	public void onUpdateFindings(ResourceReference resourceReference, List<Finding> findings) {
		// Editor and markup changes must run on the UI thread. ModalityState.any lets the update
		// run even while a modal dialog is open.
		ApplicationManager.getApplication().invokeLater(() -> {
			VirtualFile resource = LocalFileSystem.getInstance()
					.findFileByPath(resourceReference.toUri().getPath());

			// A null list, a path with no local file, or a file outside this project leaves the
			// editors unchanged.
			if (findings == null || resource == null || !IntellijResource.belongsToProject(resource, project)) {
				return;
			}

			VirtualFile file = LocalFileSystem.getInstance().findFileByPath(resource.getPath());
			FileEditorManager manager = FileEditorManager.getInstance(project);

			// directories are not rendered
			boolean isDirectory = resource.isDirectory();

			// check if the ui thread has opened the editor already.
			if (isDirectory || !manager.isFileOpen(file)) {
				return;
			}

			ListMap<Integer, Finding> findingListMap = populateFindingsMap(findings);

			// Marks are drawn only when the file is the one in the selected text editor; a file
			// that is open but not selected is left unmarked.
			Editor selectedEditor = manager.getSelectedTextEditor();
			if (selectedEditor instanceof EditorEx && file.equals(((EditorEx) selectedEditor).getVirtualFile())) {
				markEditor((EditorEx) manager.getSelectedTextEditor(), findingListMap);
			}
		}, ModalityState.any());
	}

}
