/*
 * Adapts an IntelliJ Project to the IIDEProject interface, exposing the wrapped project and its
 * base directory as a physical resource.
 */
package com.melnevo.ide.intellij.model;

import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;

/** An IntelliJ IDE Project. */
public class IntellijIDEProject implements IIDEProject {

	private final Project ideProject;

	public IntellijIDEProject(Project project) {
		this.ideProject = project;
	}

	@Override
	public IPhysicalResource getRootDirectory() {
		// Each call builds a new resource for the base directory, tied to this same project.
		return new IntellijResource(ideProject.getBaseDir(), ideProject);
	}

	@Override
	public Project getProject() {
		return ideProject;
	}
}
