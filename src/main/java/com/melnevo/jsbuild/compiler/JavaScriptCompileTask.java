package com.melnevo.jsbuild.compiler;

import com.google.common.hash.Hashing;
import com.google.javascript.jscomp.BlackHoleErrorManager;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.Result;
import com.melnevo.jsbuild.EJavaScriptBuildMode;
import com.melnevo.jsbuild.PreCompiledJavaScriptsStore;
import com.melnevo.jsbuild.module.JavaScriptCompilation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Compiles one script with the Closure compiler. The compiler's errors and warnings are logged
 * and reported to the configuration's report file. Outside developer mode the compiled script is
 * put into the store. The script links its source map: the map is served under the script's file
 * name plus ".map" (the file name contains the checksum outside developer mode).
 */
public class JavaScriptCompileTask implements Callable<PreCompiledJavaScript> {

	/** Nanoseconds per second. */
	private static final double NANOS_PER_SECOND = 1e9;

	/** The compilation to run. */
	private final JavaScriptCompilation compilation;

	/** The compiler configuration. */
	private final ClosureCompilerConfigurationBase configuration;

	/** The build mode. */
	private final EJavaScriptBuildMode buildMode;

	/** The store for the compiled scripts. */
	private final PreCompiledJavaScriptsStore store;

	/** The input files. */
	private final CompilationFileSet fileSet;

	/** The logger for progress and compiler messages. */
	private final ILogger logger;

	/** Constructor. */
	public JavaScriptCompileTask(JavaScriptCompilation compilation, ClosureCompilerConfigurationBase configuration,
			EJavaScriptBuildMode buildMode, PreCompiledJavaScriptsStore store, CompilationFileSet fileSet,
			ILogger logger) {
		this.compilation = compilation;
		this.configuration = configuration;
		this.buildMode = buildMode;
		this.store = store;
		this.fileSet = fileSet;
		this.logger = logger;
	}

	/**
	 * Compiles the script.
	 *
	 * @throws CompilationException
	 *             if the compiler reports errors
	 */
	@Override
	public PreCompiledJavaScript call() throws SolmeRioException {
		String scriptName = compilation.getScriptName();
		logger.info("Compiling JavaScript " + scriptName + " (" + buildMode + ")");
		long start = System.nanoTime();

		CompilerOptions options = configuration.createOptions(compilation, fileSet.getRequiredFileNames());
		Compiler compiler = new Compiler(new BlackHoleErrorManager());
		Result result = compiler.compile(fileSet.createExterns(), fileSet.createSources(), options);
		reportMessages(result);
		if (!result.success) {
			throw new CompilationException(
					"Compilation of JavaScript " + scriptName + " failed with " + result.errors.size() + " errors");
		}

		String code = compiler.toSource();
		String checksum = Hashing.sha256().hashString(code, StandardCharsets.UTF_8).toString();
		String scriptFileName = scriptName + ".js";
		if (buildMode != EJavaScriptBuildMode.DEV) {
			scriptFileName = scriptName + "_" + checksum + ".js";
		}
		String script = code + "\n//# sourceMappingURL=" + scriptFileName + ".map\n";
		StringBuilder sourceMap = new StringBuilder();
		try {
			result.sourceMap.appendTo(sourceMap, scriptFileName);
		} catch (IOException e) {
			throw new SolmeRioException("Could not create the source map of " + scriptName, e);
		}

		double seconds = (System.nanoTime() - start) / NANOS_PER_SECOND;
		PreCompiledJavaScript compiledScript = new PreCompiledJavaScript(scriptName, script, sourceMap.toString(),
				checksum, seconds);
		if (buildMode != EJavaScriptBuildMode.DEV) {
			try {
				store.store(compiledScript);
			} catch (IOException e) {
				throw new SolmeRioException("Could not store the compiled JavaScript " + scriptName, e);
			}
		}
		logger.info("Compiled JavaScript " + scriptName + " in " + String.format("%.1f", seconds) + " s ("
				+ compiledScript.getScriptSizeInKb() + " KB, " + result.warnings.size() + " warnings)");
		return compiledScript;
	}

	/** Logs the errors and warnings of the compiler and writes them to the report file. */
	private void reportMessages(Result result) throws SolmeRioException {
		StringBuilder report = new StringBuilder();
		for (JSError error : result.errors) {
			logger.error("JavaScript error: " + error);
			report.append("ERROR ").append(error).append('\n');
		}
		for (JSError warning : result.warnings) {
			logger.warn("JavaScript warning: " + warning);
			report.append("WARNING ").append(warning).append('\n');
		}

		File reportFile = configuration.getReportFile(compilation.getScriptName());
		try {
			Files.writeString(reportFile.toPath(), report.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SolmeRioException("Could not write the compiler report " + reportFile, e);
		}
	}
}
