package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.melnevo.jsbuild.CompilationPathParameters;

/**
 * Configuration with advanced optimizations (renaming of properties, removal of unused code)
 * but without the type-based optimizations, which take long. Used for the per-page scripts.
 */
public class FastDistClosureCompilerConfiguration extends SimpleClosureCompilerConfiguration {

	/** Constructor. */
	public FastDistClosureCompilerConfiguration(CompilationPathParameters params, boolean instrumentForCoverage) {
		super(params, instrumentForCoverage);
	}

	/** {@inheritDoc} */
	@Override
	protected CompilationLevel getCompilationLevel() {
		return CompilationLevel.ADVANCED_OPTIMIZATIONS;
	}

	/** {@inheritDoc} */
	@Override
	protected void configure(CompilerOptions options) {
		super.configure(options);
		options.setUseTypesForOptimization(false);
	}
}
