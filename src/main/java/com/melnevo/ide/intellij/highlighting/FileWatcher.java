package com.melnevo.ide.intellij.highlighting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.util.components.DefaultProjectComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Watches and listens if files get saved or opened in which case new highlighting tasks are
 * triggered.
 */
public class FileWatcher implements DefaultProjectComponent, FileEditorManagerListener, VirtualFileListener {

	/**
	 * Never reassigned after construction, but checked for null and disposal before use in
	 * contentsChanged.
	 */
	private Project project;
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;

	public FileWatcher(Project project) {
		this.project = project;
		// The service registry is looked up once, at construction, and kept for building every
		// fetch task.
		this.serviceRegistry = ApplicationManager.getApplication().getComponent(IServiceRegistry.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
	}

	@Override
	public void initComponent() {
		MessageBus bus = ApplicationManager.getApplication().getMessageBus();

		// The connection is tied to the project, so the subscription ends when the project is
		// disposed.
		MessageBusConnection connection = bus.connect(project);
		connection.subscribe(FILE_EDITOR_MANAGER, this);

		// The virtual file listener receives changes to files of every open project, so it must
		// filter them by project; it is removed when the project is disposed.
		VirtualFileManager.getInstance().addVirtualFileListener(this, project);
	}

	@Override
	public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
		// Editor events arrive for files of any project; only files belonging to this project
		// trigger a fetch.
		if (!IntellijResource.belongsToProject(file, project)) {
			return;
		}

		IntellijResource resource = new IntellijResource(file, project);
		// The pre-commit preference is read on each event, so a changed setting applies to the
		// next opened file without a restart.
		boolean usePreCommit = project.getComponent(UiPreferences.class).isFetchPreCommitResults();
		taskExecutor.execute(new FetchFindingsTask(this.serviceRegistry, resource, true,
				INotificationService.ECause.INDIRECT, usePreCommit));
	}

	@Override
	public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
		// this has to be registered because the subscription is done on the whole file editor
		// manager. for this to work the interface methods have to be implemented
	}

	@Override
	public void contentsChanged(@NotNull VirtualFileEvent event) {
		// Refresh events carry changes made outside the editor, such as a save to disk or an
		// external tool.
		if (!event.isFromRefresh()) {
			// only changes coming from a refresh are handled, changes issued by editor input are
			// ignored
			return;
		}

		// Events can still arrive after this project has been closed, until it is disposed.
		if (project == null || project.isDisposed()) {
			return;
		}

		FileEditorManager editorManager = FileEditorManager.getInstance(project);

		VirtualFile file = event.getFile();
		// A fetch is only worth starting for an open file, since FindingRenderer only paints
		// findings into open editors.
		if (!editorManager.isFileOpen(file) || !IntellijResource.belongsToProject(file, project)) {
			// we ignore all changes to files that are not in our environment and also the ones
			// that are not open in the editor
			return;
		}

		IntellijResource resource = new IntellijResource(file, project);
		boolean usePreCommit = project.getComponent(UiPreferences.class).isFetchPreCommitResults();
		// Same task parameters as in fileOpened, so a refreshed file is fetched exactly like a
		// freshly opened one.
		taskExecutor.execute(new FetchFindingsTask(this.serviceRegistry, resource, true,
				INotificationService.ECause.INDIRECT, usePreCommit));
	}

	@Override
	public void projectOpened() {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void projectClosed() {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void beforeFileMovement(@NotNull VirtualFileMoveEvent event) {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void selectionChanged(@NotNull FileEditorManagerEvent event) {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void fileCreated(@NotNull VirtualFileEvent event) {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void fileDeleted(@NotNull VirtualFileEvent event) {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void fileMoved(@NotNull VirtualFileMoveEvent event) {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void fileCopied(@NotNull VirtualFileCopyEvent event) {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void beforeContentsChange(@NotNull VirtualFileEvent event) {
		// this has to be registered because the interface requires implementing the method
	}

	@Override
	public void beforeFileDeletion(@NotNull VirtualFileEvent event) {
		// this has to be registered because the interface requires implementing the method
	}
}
