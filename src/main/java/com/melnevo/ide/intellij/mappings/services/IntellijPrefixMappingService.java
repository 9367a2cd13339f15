/*
 * Finds the source files in an IntelliJ project for a set of languages, keeping only the first
 * matching file found in each folder. Each content root with a backing file is walked recursively,
 * without following symlinks. The walk skips that root's excluded folders, and the selected files
 * are wrapped as project resources. A fresh visitor is used for each root, so the record of
 * folders already visited is never shared across roots.
 */
package com.melnevo.ide.intellij.mappings.services;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.melnevo.ide.commons.mappings.services.IPrefixMappingService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.intellij.model.IntellijResource;
import com.melnevo.ide.intellij.util.project.ProjectUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.NotNull;

public class IntellijPrefixMappingService implements IPrefixMappingService {

	private final INotificationService notificationService;

	public IntellijPrefixMappingService(INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public List<IPhysicalResource> getIDESourceFiles(IIDEProject ideProject, Set<ELanguage> languages) {
		Project intellijProject = (Project) ideProject.getProject();
		List<ContentEntry> allContentEntries = ProjectUtils.getContentEntries(intellijProject);

		List<IPhysicalResource> sourceFiles = new ArrayList<>();

		for (ContentEntry currentCE : allContentEntries) {
			VirtualFile currentFile = currentCE.getFile();
			// Content entries without a backing file have nothing to walk and are skipped.
			if (currentFile == null) {
				continue;
			}
			notificationService.debug("Processing content root: " + currentFile.getPath());

			// Excluded folders are matched by VirtualFile identity against the visited resources.
			HashSet<VirtualFile> excluded = new HashSet<>(Arrays.asList(currentCE.getExcludeFolderFiles()));
			FindSourceCodeFileVisitor visitor = new FindSourceCodeFileVisitor(excluded, languages);
			VfsUtilCore.visitChildrenRecursively(currentFile, visitor);
			visitor.getSourceCodeFiles()
					.forEach(virtualFile -> sourceFiles.add(new IntellijResource(virtualFile, intellijProject)));

		}
		return sourceFiles;
	}

	private static class FindSourceCodeFileVisitor extends VirtualFileVisitor {
		private final HashSet<VirtualFile> excluded;
		private final Set<ELanguage> languages;
		private final List<VirtualFile> sourceCodeFiles = new ArrayList<>();
		/**
		 * Keyed by the parent path string, including the trailing separator left after stripping
		 * the file name.
		 */
		private final Set<String> visitedFolders = new HashSet<>();

		private FindSourceCodeFileVisitor(HashSet<VirtualFile> excluded, Set<ELanguage> languages) {
			super(NO_FOLLOW_SYMLINKS);
			this.excluded = excluded;
			this.languages = languages;
		}

		private List<VirtualFile> getSourceCodeFiles() {
			return sourceCodeFiles;
		}

		@Override
		public boolean visitFile(@NotNull VirtualFile resource) {
			// Returning false for an excluded folder stops the walk from descending into it.
			if (excluded.contains(resource)) {
				return false;
			}

			// For example, "/p/src/A.java" with name "A.java" gives "/p/src/".
			String parentFolderPath = StringUtils.stripSuffix(resource.getPath(), resource.getName());

			// Only the first source file of each folder is collected
			if (isSourceCodeFile(resource) && !visitedFolders.contains(parentFolderPath)) {
				sourceCodeFiles.add(resource);
				visitedFolders.add(parentFolderPath);
			}

			// Directories always return true so the walk continues into their children.
			return resource.isDirectory()
					|| (!resource.isDirectory() && !visitedFolders.contains(parentFolderPath));
		}

		private boolean isSourceCodeFile(VirtualFile file) {
			// A folder whose only Java file is package-info.java contributes nothing, but another
			// Java file in that folder can still be picked.
			if ("package-info.java".equals(file.getName())) {
				return false;
			}
			// The language is looked up from the file extension, so a file type counts only if its
			// extension maps to one of the requested languages.
			return !file.isDirectory() && languages.contains(ELanguage.fromFileExtension(file.getExtension()));
		}
	}
}
