package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.melnevo.jsbuild.CompilationPathParameters;

/**
 * Configuration for the developer mode: no optimizations and pretty printed output, so
 * compiling is fast and the scripts are readable in the browser.
 */
public class DevClosureCompilerConfiguration extends ClosureCompilerConfigurationBase {

	/** Constructor. */
	public DevClosureCompilerConfiguration(CompilationPathParameters params, boolean instrumentForCoverage) {
		super(params, instrumentForCoverage);
	}

	/** {@inheritDoc} */
	@Override
	protected CompilationLevel getCompilationLevel() {
		return CompilationLevel.WHITESPACE_ONLY;
	}

	/** {@inheritDoc} */
	@Override
	protected void configure(CompilerOptions options) {
		options.setPrettyPrint(true);
	}
}
