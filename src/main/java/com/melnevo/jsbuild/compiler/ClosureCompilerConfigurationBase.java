package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DependencyOptions;
import com.google.javascript.jscomp.ModuleIdentifier;
import com.google.javascript.jscomp.SourceMap;
import com.melnevo.jsbuild.CompilationPathParameters;
import com.melnevo.jsbuild.module.JavaScriptCompilation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base class of the Closure compiler configurations, one per build mode. A configuration creates
 * the compiler options for a compilation: the script contains the compilation's entry points
 * (Closure namespaces), the files that are compiled into every script and everything these
 * require; a source map is created. The compiler messages of each script are reported to a file
 * in the report folder.
 */
public abstract class ClosureCompilerConfigurationBase {

	/** Suffix of the names of the compiler report files. */
	private static final String REPORT_FILE_SUFFIX = "-compiler-messages.txt";

	/** The compilation paths. */
	private final CompilationPathParameters params;

	/** Whether the scripts are instrumented for line coverage. */
	private final boolean instrumentForCoverage;

	/** Constructor. */
	protected ClosureCompilerConfigurationBase(CompilationPathParameters params, boolean instrumentForCoverage) {
		this.params = params;
		this.instrumentForCoverage = instrumentForCoverage;
	}

	/**
	 * Creates the compiler options for the given compilation.
	 *
	 * @param requiredFileNames
	 *            the names of the files that are compiled into the script even if no entry point
	 *            requires them
	 */
	public CompilerOptions createOptions(JavaScriptCompilation compilation, Collection<String> requiredFileNames) {
		CompilerOptions options = new CompilerOptions();
		getCompilationLevel().setOptionsForCompilationLevel(options);
		options.setEnvironment(CompilerOptions.Environment.BROWSER);
		options.setLanguageIn(CompilerOptions.LanguageMode.STABLE_IN);
		options.setLanguageOut(CompilerOptions.LanguageMode.STABLE_OUT);

		List<ModuleIdentifier> entryPoints = new ArrayList<>();
		for (String entryPoint : compilation.getEntryPoints()) {
			entryPoints.add(ModuleIdentifier.forClosure(entryPoint));
		}
		for (String fileName : requiredFileNames) {
			entryPoints.add(ModuleIdentifier.forFile(fileName));
		}
		options.setDependencyOptions(DependencyOptions.pruneForEntryPoints(entryPoints));

		// The path is not written to; setting it makes the compiler create the source map.
		options.setSourceMapOutputPath(compilation.getScriptName() + ".js.map");
		options.setSourceMapFormat(SourceMap.Format.V3);

		if (instrumentForCoverage) {
			options.setInstrumentForCoverageOption(CompilerOptions.InstrumentOption.LINE_ONLY);
		}

		configure(options);
		return options;
	}

	/** Returns the file the compiler messages of the script with the given name are reported to. */
	public File getReportFile(String scriptName) {
		return new File(params.getReportFolder(), scriptName + REPORT_FILE_SUFFIX);
	}

	/** Returns the compilation level (the kind of optimizations) of this configuration. */
	protected abstract CompilationLevel getCompilationLevel();

	/** Adjusts the options after the common settings have been applied. Does nothing by default. */
	protected void configure(CompilerOptions options) {
		// nothing to adjust by default
	}
}
