// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.project;

/** Tells about index building; the stand-in builds no indexes, so a project is always "smart". */
public class DumbService {

	/** The service of the project. */
	public static DumbService getInstance(Project project) {
		return project.computeComponentIfAbsent(DumbService.class, DumbService::new);
	}

	/** Runs the runnable once no indexes are being built, which with the stand-in is at once. */
	public void runWhenSmart(Runnable runnable) {
		runnable.run();
	}
}
