package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CommandLineRunner;
import com.google.javascript.jscomp.SourceFile;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * The files of all modules, by type, as input of the compilations. Several compilations may use
 * one file set at the same time: each call creates new {@link SourceFile}s.
 */
public class CompilationFileSet {

	/** The files by type. */
	private final ListMap<EJavaScriptFileType, JavaScriptFile> filesByType;

	/** Constructor. */
	public CompilationFileSet(ListMap<EJavaScriptFileType, JavaScriptFile> filesByType) {
		this.filesByType = filesByType;
	}

	/** Creates the externs: the default browser externs of the compiler and the extern files of the modules. */
	public List<SourceFile> createExterns() throws SolmeRioException {
		List<SourceFile> externs;
		try {
			externs = new ArrayList<>(CommandLineRunner.getDefaultExterns());
		} catch (IOException e) {
			throw new SolmeRioException("Could not load the default externs of the Closure compiler", e);
		}
		externs.addAll(toSourceFiles(getFiles(EJavaScriptFileType.CLOSURE_EXTERN)));
		return externs;
	}

	/** Creates the sources: the code files of the modules, required or not. */
	public List<SourceFile> createSources() {
		List<SourceFile> sources = toSourceFiles(getFiles(EJavaScriptFileType.CODE));
		sources.addAll(toSourceFiles(getFiles(EJavaScriptFileType.CODE_REQUIRED)));
		return sources;
	}

	/** Returns the names of the files that are compiled into every script. */
	public List<String> getRequiredFileNames() {
		List<String> names = new ArrayList<>();
		for (JavaScriptFile file : getFiles(EJavaScriptFileType.CODE_REQUIRED)) {
			names.add(file.getName());
		}
		return names;
	}

	/** Returns the files of the given type (empty if there are none). */
	private Collection<JavaScriptFile> getFiles(EJavaScriptFileType type) {
		Collection<JavaScriptFile> files = filesByType.getCollection(type);
		if (files == null) {
			return Collections.emptyList();
		}
		return files;
	}

	/** Creates source files for the given files. */
	private static List<SourceFile> toSourceFiles(Collection<JavaScriptFile> files) {
		List<SourceFile> sourceFiles = new ArrayList<>();
		for (JavaScriptFile file : files) {
			sourceFiles.add(SourceFile.fromCode(file.getName(), file.getContent()));
		}
		return sourceFiles;
	}
}
