/*
 * Collects the content entries of every module in a project and, from them, the root files those
 * entries point at; getContentEntryFiles builds on getContentEntries, so both keep the same module
 * order.
 */
package com.melnevo.ide.intellij.util.project;

import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/** Utils for methods regarding the project. */
public class ProjectUtils {

	/** Returns all content entries of all modules of the given project. */
	public static List<ContentEntry> getContentEntries(Project project) {
		return Arrays.stream(ModuleManager.getInstance(project).getModules())
				.flatMap(module -> Arrays.stream(ModuleRootManager.getInstance(module).getContentEntries()))
				.collect(Collectors.toList());
	}

	/**
	 * Entries whose getFile returns null are dropped, so three entries with one null root yield a
	 * list of two files.
	 */
	public static List<VirtualFile> getContentEntryFiles(Project project) {
		return getContentEntries(project).stream()
				.map(ContentEntry::getFile)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

}
