/*
 * Wraps an IntelliJ VirtualFile together with its owning Project as an IPhysicalResource. Path,
 * name and folder checks go straight to the file. toReference turns the file into a
 * ResourceReference built from its file system protocol and path. A static helper decides whether
 * a file lies inside a project.
 */
package com.melnevo.ide.intellij.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriPathUtils;

import java.net.URI;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of an {@link IPhysicalResource} from IntelliJ.
 */
public class IntellijResource implements IPhysicalResource {

	private final VirtualFile fileOrFolderResource;

	private final Project project;

	public IntellijResource(@NotNull VirtualFile fileOrFolderResource, Project project) {
		this.fileOrFolderResource = fileOrFolderResource;
		this.project = project;
	}

	@Override
	public String getPath() {
		return fileOrFolderResource.getPath();
	}

	@Override
	public String getName() {
		return fileOrFolderResource.getName();
	}

	@Override
	public Optional<IIDEProject> getIDEProject() {
		// The wrapped value is a freshly built IntellijIDEProject and is never null, so the
		// Optional is always present.
		return Optional.of(new IntellijIDEProject(project));
	}

	@Override
	public boolean isFolder() {
		return fileOrFolderResource.isDirectory();
	}

	@Override
	public ResourceReference toReference() {
		String uriPath = UriPathUtils.toAbsoluteUriPath(fileOrFolderResource.getPath());
		String uriProtocol = fileOrFolderResource.getFileSystem().getProtocol();
		URI uri = URI.create(String.format("%s://%s", uriProtocol, uriPath));

		// Folders get a trailing slash so their reference reads as a directory prefix. Files keep
		// the URI as built.
		if (isFolder()) {
			return ResourceReference.forFolder(ResourceReference.ensurePathHasTrailingSlash(uri));
		}
		return ResourceReference.forFile(uri);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/** Whether the given {@link VirtualFile} is contained in the given {@link Project}. */
	public static boolean belongsToProject(@NotNull VirtualFile file, @Nullable Project project) {
		// Both checks come before the ProjectRootManager lookup, so the root manager is never
		// queried for a missing or disposed project.
		if (project == null) {
			return false;
		}
		if (project.isDisposed()) {
			return false;
		}
		// The project base path itself counts as belonging even when it is not registered as a
		// content root.
		if (file.getPath().equals(project.getBasePath())) {
			return true;
		}
		// Otherwise the file belongs only if the project file index finds a content root
		// containing it.
		return ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(file) != null;
	}
}
