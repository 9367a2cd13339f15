/*
 * Resolves resource references against IntelliJ's local file system: each public method first
 * turns the reference's URI into a virtual file, then guesses the owning project, reads the bytes,
 * or reads the length. A reference with no matching file gives an empty result or -1 rather than
 * an exception.
 */
package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.intellij.model.IntellijIDEProject;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntellijResourceResolutionService implements IResourceResolutionService {

	private static final Logger LOGGER = LogManager.getLogger(IntellijResourceResolutionService.class);

	private static VirtualFile referenceToVirtualFile(ResourceReference resourceReference) {
		// new File(URI) accepts only file: URIs and throws IllegalArgumentException for any other
		// scheme.
		return LocalFileSystem.getInstance().findFileByIoFile(new File(resourceReference.toUri()));
	}

	private static Optional<Project> referenceToProject(ResourceReference resourceReference) {
		return Optional.ofNullable(ProjectLocator.getInstance().guessProjectForFile(referenceToVirtualFile(resourceReference)));
	}

	@Override
	public Optional<IIDEProject> getContainingProject(ResourceReference resourceReference) {
		// An absent project stays empty; a found one is wrapped for the shared model.
		return referenceToProject(resourceReference).map(IntellijIDEProject::new);
	}

	@Override
	public Optional<String> readContents(ResourceReference resourceReference) {
		try {
			VirtualFile file = referenceToVirtualFile(resourceReference);
			if (file == null) {
				return Optional.empty();
			}
			// Bytes are decoded with the charset of the file.
			return Optional.of(new String(file.contentsToByteArray(), file.getCharset()));
		} catch (IOException e) {
			// A read failure is logged and then reported as empty content, the same as a missing
			// file.
			LOGGER.catching(e);
		}
		return Optional.empty();
	}

	@Override
	public long determineSize(ResourceReference resourceReference) {
		VirtualFile file = referenceToVirtualFile(resourceReference);
		if (file == null) {
			// -1 tells a missing file apart from an existing empty one, whose length is 0.
			return -1;
		}
		return file.getLength();
	}
}
